/*
 * Fetches one series by id from the service and builds a Result with the series and one
 * EpisodeItem per work, numbered from 0 by position. ServiceLoader makes, cancels and delivers the
 * call; this class only names the call and builds the result.
 */
package com.cyrelor.base.loaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.models.Series;

import java.util.LinkedList;

import retrofit2.Call;

/** Loads a series and its works from the service; each work becomes an EpisodeItem. */
public class SeriesLoader extends ServiceLoader<Series, SeriesLoader.Result> {

    public static class Result {
        public Throwable error;
        public Series series;
        public LinkedList<EpisodeItem> episodes;
    }

    private final String seriesId;

    public SeriesLoader(Context context, String seriesId) {
        super(context);
        this.seriesId = seriesId;
    }

    @Override
    protected Call<Series> createCall(ApiClient client) {
        return client.getSeries(seriesId);
    }

    @Override
    protected Result toResult(Series series, Throwable error) {
        Result loaded = new Result();
        loaded.error = error;
        // On error, series is null, so series and episodes stay null and only error is set.
        if (series != null) {
            loaded.series = series;
            loaded.episodes = new LinkedList<>();
            // All the episodes share one handler on the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            for (int i = 0; i < series.works.size(); i++) {
                // The index passed is the work's position in series.works, so the third work gets
                // 2.
                loaded.episodes.add(new EpisodeItem(getContext(), handler, i, series.works.get(i)));
            }
        }
        return loaded;
    }
}
