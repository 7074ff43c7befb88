// Stand-in: replaces YouTubePlayerListener of the android-youtube-player core library (10.x), which
// no registry serves. It has only the callback the app's code uses.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

import androidx.annotation.NonNull;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

public interface YouTubePlayerListener {

    /** Called once the player can take loadVideo and cueVideo calls. */
    void onReady(@NonNull YouTubePlayer youTubePlayer);
}
