// Stand-in: replaces PlayerUiController of the android-youtube-player core library (10.x), which no
// registry serves. It only adds views to the player's control bar and shows or hides that bar, as
// the app's code needs.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.ui;

import android.view.View;

/**
 * The control bar of a YouTubePlayerView.
 */
public interface PlayerUiController {

    /** Adds the view to the player's control bar. */
    void addView(View view);

    /** Shows or hides the player's control bar. */
    void showUi(boolean show);
}
