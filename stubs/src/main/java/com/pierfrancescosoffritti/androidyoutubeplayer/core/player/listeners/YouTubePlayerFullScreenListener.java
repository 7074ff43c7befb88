// Stand-in: replaces YouTubePlayerFullScreenListener of the android-youtube-player core library
// (10.x; gone in 11.x), which no registry serves in that form. Only what the app's code uses.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

public interface YouTubePlayerFullScreenListener {

    void onYouTubePlayerEnterFullScreen();

    void onYouTubePlayerExitFullScreen();
}
