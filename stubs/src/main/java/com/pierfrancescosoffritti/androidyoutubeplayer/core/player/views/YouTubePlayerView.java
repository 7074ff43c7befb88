// Stand-in: replaces YouTubePlayerView of the android-youtube-player core library (10.x), which no
// registry serves in that form. It plays nothing: a TextView shows "Cued: <id>" or "Playing: <id>"
// for the last request, and it does only what the app's callers need (ready callback, full-screen
// flag and listeners, a control bar for extra buttons).
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.ui.PlayerUiController;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {

    private final TextView videoView;
    private final LinearLayout controlBar;
    private final YouTubePlayer player = new Player();
    private final PlayerUiController uiController = new UiController();
    /** Listeners still waiting for onReady, which comes when the view is attached to a window. */
    private final List<YouTubePlayerListener> pendingListeners = new ArrayList<>();
    private final List<YouTubePlayerFullScreenListener> fullScreenListeners = new ArrayList<>();
    private boolean fullScreen;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new TextView(context);
        videoView.setTextColor(Color.WHITE);
        addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        controlBar = new LinearLayout(context);
        controlBar.setOrientation(LinearLayout.HORIZONTAL);
        controlBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addView(controlBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    /**
     * Calls the listener's onReady once: at once if the view is already attached to a window,
     * otherwise when it gets attached.
     */
    public void addYouTubePlayerListener(YouTubePlayerListener listener) {
        if (isAttachedToWindow()) {
            listener.onReady(player);
        } else {
            pendingListeners.add(listener);
        }
    }

    public void addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        fullScreenListeners.add(listener);
    }

    /** Sets the full-screen flag; the listeners hear of it only if the flag was not set. */
    public void enterFullScreen() {
        if (fullScreen) return;
        fullScreen = true;
        for (YouTubePlayerFullScreenListener listener : new ArrayList<>(fullScreenListeners)) {
            listener.onYouTubePlayerEnterFullScreen();
        }
    }

    /** Clears the full-screen flag; the listeners hear of it only if the flag was set. */
    public void exitFullScreen() {
        if (!fullScreen) return;
        fullScreen = false;
        for (YouTubePlayerFullScreenListener listener : new ArrayList<>(fullScreenListeners)) {
            listener.onYouTubePlayerExitFullScreen();
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public PlayerUiController getPlayerUiController() {
        return uiController;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Copied and cleared first, so a listener added from inside onReady is not called twice.
        List<YouTubePlayerListener> ready = new ArrayList<>(pendingListeners);
        pendingListeners.clear();
        for (YouTubePlayerListener listener : ready) {
            listener.onReady(player);
        }
    }

    private class Player implements YouTubePlayer {
        @Override
        public void loadVideo(String videoId, float startSeconds) {
            videoView.setText("Playing: " + videoId);
        }

        @Override
        public void cueVideo(String videoId, float startSeconds) {
            videoView.setText("Cued: " + videoId);
        }
    }

    private class UiController implements PlayerUiController {
        @Override
        public void addView(View view) {
            controlBar.addView(view);
        }

        @Override
        public void showUi(boolean show) {
            controlBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
