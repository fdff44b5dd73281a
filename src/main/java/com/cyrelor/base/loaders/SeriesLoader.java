package com.cyrelor.base.loaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.Series;

import java.io.IOException;
import java.util.LinkedList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Loads a series and its works from the service; each work becomes an EpisodeItem. */
public class SeriesLoader extends Loader<SeriesLoader.Result> {

    public static class Result {
        public Throwable error;
        public Series series;
        public LinkedList<EpisodeItem> episodes;
    }

    private final String seriesId;
    private Result result;
    private Call<Series> call;

    public SeriesLoader(Context context, String seriesId) {
        super(context);
        this.seriesId = seriesId;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        if (call != null) {
            call.cancel();
        }
        call = ApiClientProvider.getClient(getContext()).getSeries(seriesId);
        call.enqueue(new Callback<Series>() {
            @Override
            public void onResponse(Call<Series> c, Response<Series> response) {
                Result loaded = new Result();
                if (response.isSuccessful() && response.body() != null) {
                    loaded.series = response.body();
                    loaded.episodes = new LinkedList<>();
                    Handler handler = new Handler(Looper.getMainLooper());
                    for (int i = 0; i < loaded.series.works.size(); i++) {
                        loaded.episodes.add(new EpisodeItem(getContext(), handler, i, loaded.series.works.get(i)));
                    }
                } else {
                    loaded.error = new IOException("HTTP " + response.code());
                }
                deliver(c, loaded);
            }

            @Override
            public void onFailure(Call<Series> c, Throwable t) {
                Result failed = new Result();
                failed.error = t;
                deliver(c, failed);
            }
        });
    }

    private void deliver(Call<Series> c, Result loaded) {
        if (c == call && !c.isCanceled()) {
            call = null;
            result = loaded;
            deliverResult(loaded);
        }
    }

    @Override
    protected void onReset() {
        if (call != null) {
            call.cancel();
            call = null;
        }
        result = null;
    }
}
