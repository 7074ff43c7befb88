// Stand-in: replaces AbstractYouTubePlayerListener of the android-youtube-player core library
// (10.x), which no registry serves. Like the original it does nothing until overridden; it has only
// the callback the app's code uses.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

import androidx.annotation.NonNull;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {

    @Override
    public void onReady(@NonNull YouTubePlayer youTubePlayer) {
    }
}
