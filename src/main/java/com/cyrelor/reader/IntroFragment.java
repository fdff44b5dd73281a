/*
 * Shows the intro screen for one work, using the reading views and touch handling of
 * BaseReaderFragment. onCreateView sets the repository, wires the skip button and touch events,
 * and calls start(). onActivityCreated treats the host activity as the DismissListener and loads
 * the work's content through a loader whose result goes to onContentLoaded. Back and skip both
 * stop the screen and notify the listener. Sharing builds one ACTION_SEND intent, and onShare
 * attaches a copy of the work's image to it when the copy succeeds.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.idw.transformers.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.BaseReaderFragment;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.IntentUtils;
import com.cyrelor.base.loaders.WorkContentLoader;
import com.cyrelor.base.storage.LocalStore;
import com.cyrelor.base.storage.WorkContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntroFragment extends BaseReaderFragment {
    /**
     * The host activity must implement this, since onActivityCreated casts the activity to it.
     */
    public interface DismissListener {
        void onDismiss();
    }

    private DismissListener dismissListener = null;
    private Intent shareIntent;

    public static IntroFragment newInstance(String workId) {
        IntroFragment fragmentInstance = new IntroFragment();

        // supply arguments
        Bundle args = new Bundle();
        // Stored under the key "workId" in the fragment arguments.
        args.putString("workId", workId);
        fragmentInstance.setArguments(args);

        // return the fragment instance
        return fragmentInstance;
    }

    private void dismissIntro() {
        // The screen is stopped before the listener is told. The listener stays null until
        // onActivityCreated has run.
        stop();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    protected Intent getShareIntent() {
        // Built once and cached. Without an activity it returns the cached value, which may be
        // null.
        if ((shareIntent == null) && (getActivity() != null))  {
            String appName = Application.config.get("APP_NAME");
            if (appName == null) {
                // Used when the config has no APP_NAME entry; the name is then substituted into
                // the subject and text strings.
                appName = "Inkwell";
            }

            Resources res = getResources();

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(res.getString(R.string.share_intro_subject), appName));
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(res.getString(R.string.share_intro_text), appName));
        }
        return shareIntent;
    }

    @Override
    protected boolean handleBack() {
        // Always consumes the back press.
        dismissIntro();
        return true;
    }

    @Override
    protected void onShare() {
        // The image is attached only when getShareIntent has already built the intent.
        if (shareIntent != null) {
            // copy the share image to a public file so it can be attached
            File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // A fixed name in the public pictures directory, so each share overwrites the previous
            // copy.
            File outputFile = new File(publicDir, "Inkwell.jpg");

            InputStream in = null;
            OutputStream out = null;
            try {
                in = repository.openImage(workId);
                out = new FileOutputStream(outputFile);

                // Copies the stream in 4096-byte chunks until read returns -1.
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }

                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, IntentUtils.shareUri(getActivity(), outputFile));
            } catch (IOException e) {
                Log.e("IntroFragment", "share image copy failed", e);
                // If the copy fails, the share falls back to plain text without the image.
                shareIntent.setType("text/plain");
            } finally {
                // Close failures are ignored so that closing one stream cannot stop the other from
                // being closed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        Resources res = getResources();
        // The chooser wraps the ACTION_SEND intent, which the field keeps for the next share.
        startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share_intro_choose_title)));
        // The share is tracked when the chooser is started, whichever app is picked.
        Analytics.getInstance().trackShare(workId, analyticsLabel, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        dismissListener = (DismissListener) activity;

        LoaderManager manager = LoaderManager.getInstance(this);
        final LocalStore localRepo = LocalStore.getInstance();
        // Loader id 0 makes initLoader return the existing content loader rather than starting a
        // new load.
        manager.initLoader(
                0,
                null,
                new LoaderManager.LoaderCallbacks<WorkContent>() {
                    public Loader<WorkContent> onCreateLoader(int id, Bundle args) {
                        return new WorkContentLoader(activity, workId, localRepo);
                    }

                    public void onLoadFinished(Loader<WorkContent> loader, WorkContent content) {
                        onContentLoaded(content);
                    }

                    public void onLoaderReset(Loader<WorkContent> loader) {
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onShare reads the share image from repository, so it is assigned here.
        repository = LocalStore.getInstance();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissIntro();
            }
        });

        // The second argument is null here.
        super.initViews(view, null);

        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // handleTouch's return value decides whether the touch is consumed.
                return handleTouch(v, event);
            }
        });

        // Started as soon as the view is built, before the content loader has delivered.
        start();

        return view;
    }
}
