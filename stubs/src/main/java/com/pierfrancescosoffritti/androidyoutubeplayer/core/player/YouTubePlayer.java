// Stand-in: replaces YouTubePlayer of the android-youtube-player core library (10.x), which no
// registry serves. It offers only the calls the app's code makes; the view's player plays nothing.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

/**
 * The player handed to {@code YouTubePlayerListener.onReady}.
 */
public interface YouTubePlayer {

    /** Loads the video and starts playing it from {@code startSeconds}. */
    void loadVideo(String videoId, float startSeconds);

    /** Loads the video without playing it. */
    void cueVideo(String videoId, float startSeconds);
}
