// Stand-in: replaces VimeoPlayerActivity of the AndroidVimeoPlayer library (2.x, AndroidX line),
// which no registry reached here serves. It plays nothing: it shows "Vimeo <id>" in a TextView,
// which is all the app's callers need.
package com.ct7ct7ct7.androidvimeoplayer.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Full-screen screen for the video of a VimeoPlayerView.
 */
public class VimeoPlayerActivity extends Activity {

    private static final String EXTRA_VIDEO_ID = "video_id";
    private static final String EXTRA_REQUEST_ORIENTATION = "requestOrientation";

    /**
     * An intent for this activity carrying the player view's video id (an int extra) and the
     * requested orientation, for example "REQUEST_ORIENTATION_AUTO".
     */
    public static Intent createIntent(Context context, String requestOrientation,
                                      VimeoPlayerView vimeoPlayerView) {
        Intent intent = new Intent(context, VimeoPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEO_ID, vimeoPlayerView.getVideoId());
        intent.putExtra(EXTRA_REQUEST_ORIENTATION, requestOrientation);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView videoView = new TextView(this);
        videoView.setGravity(Gravity.CENTER);
        videoView.setText("Vimeo " + getIntent().getIntExtra(EXTRA_VIDEO_ID, 0));
        setContentView(videoView);
    }
}
