/*
 * Fetches one work through the call ServiceLoader runs and packs the reply into a Result; on
 * success it also builds an EpisodeItem bound to the main looper, so the screen receives the work
 * and its controller together.
 */
package com.cyrelor.base.loaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.models.Work;

import retrofit2.Call;

/** Loads a work from the service, with the EpisodeItem that gets, buys and downloads it. */
public class WorkLoader extends ServiceLoader<Work, WorkLoader.Result> {

    public static class Result {
        public Throwable error;
        public Work work;
        public EpisodeItem controller;
    }

    private final String workId;

    public WorkLoader(Context context, String workId) {
        super(context);
        this.workId = workId;
    }

    @Override
    protected Call<Work> createCall(ApiClient client) {
        return client.getWork(workId);
    }

    @Override
    protected Result toResult(Work work, Throwable error) {
        Result loaded = new Result();
        loaded.error = error;
        // error is copied whether or not a work came back; work and controller stay null without a
        // work, so callers test work rather than error.
        if (work != null) {
            loaded.work = work;
            loaded.controller = new EpisodeItem(getContext(), new Handler(Looper.getMainLooper()), 0, work);
        }
        return loaded;
    }
}
