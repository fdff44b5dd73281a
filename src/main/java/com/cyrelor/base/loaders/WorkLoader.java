package com.cyrelor.base.loaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.Work;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Loads a work from the service, with the EpisodeItem that gets, buys and downloads it. */
public class WorkLoader extends Loader<WorkLoader.Result> {

    public static class Result {
        public Throwable error;
        public Work work;
        public EpisodeItem controller;
    }

    private final String workId;
    private Result result;
    private Call<Work> call;

    public WorkLoader(Context context, String workId) {
        super(context);
        this.workId = workId;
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
        call = ApiClientProvider.getClient(getContext()).getWork(workId);
        call.enqueue(new Callback<Work>() {
            @Override
            public void onResponse(Call<Work> c, Response<Work> response) {
                Result loaded = new Result();
                if (response.isSuccessful() && response.body() != null) {
                    loaded.work = response.body();
                    loaded.controller = new EpisodeItem(getContext(), new Handler(Looper.getMainLooper()), 0, loaded.work);
                } else {
                    loaded.error = new IOException("HTTP " + response.code());
                }
                deliver(c, loaded);
            }

            @Override
            public void onFailure(Call<Work> c, Throwable t) {
                Result failed = new Result();
                failed.error = t;
                deliver(c, failed);
            }
        });
    }

    private void deliver(Call<Work> c, Result loaded) {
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
