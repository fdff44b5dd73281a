/*
 * Plays the URL carried in its extra in a VideoView built in code, with a MediaController for
 * play, pause and seeking.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrelor.base.net.models.Video;

/** Plays a video's URL. */
public class VideoActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "extra_url";

    public static Intent createIntent(Context context, Video video) {
        // Only the URL goes into the intent, so the activity needs nothing else from the Video.
        return new Intent(context, VideoActivity.class).putExtra(EXTRA_URL, video.url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_URL)));
        // start may be called before the stream is prepared; VideoView begins playing once it is.
        videoView.start();
    }
}
