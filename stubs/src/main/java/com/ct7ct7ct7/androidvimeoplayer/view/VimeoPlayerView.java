// Stand-in: replaces VimeoPlayerView of the AndroidVimeoPlayer library (2.x, AndroidX line), which no
// registry reached here serves. It plays nothing: a TextView shows "Vimeo <id>" and a small
// "Full screen" text button takes a click listener, which is all the app's callers need.
package com.ct7ct7ct7.androidvimeoplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class VimeoPlayerView extends FrameLayout {

    private final TextView videoView;
    private final TextView fullscreenButton;
    private int videoId;

    public VimeoPlayerView(Context context) {
        this(context, null);
    }

    public VimeoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new TextView(context);
        addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        fullscreenButton = new TextView(context);
        fullscreenButton.setText("Full screen");
        fullscreenButton.setVisibility(View.GONE);
        addView(fullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /**
     * Takes the video to show. The first argument belongs to the library's call shape; this
     * stand-in has no use for it.
     */
    public void initialize(boolean flag, int videoId) {
        this.videoId = videoId;
        videoView.setText("Vimeo " + videoId);
    }

    /** Shows or hides the "Full screen" button. */
    public void setFullscreenVisibility(boolean visible) {
        fullscreenButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setFullscreenClickListener(View.OnClickListener listener) {
        fullscreenButton.setOnClickListener(listener);
    }

    /** The id given to initialize, or 0 before that. */
    public int getVideoId() {
        return videoId;
    }
}
