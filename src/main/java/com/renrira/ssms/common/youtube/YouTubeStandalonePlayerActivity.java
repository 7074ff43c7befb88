/*
 * Plays one YouTube video, whose id comes from the "video_id" intent extra, in the player view of
 * its layout. onCreate sets the layout first; onPostCreate then finds the view, ties it to the
 * activity lifecycle, and loads the video once the player reports ready.
 */
package com.renrira.ssms.common.youtube;

import android.os.Bundle;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.renrira.ssms.R;
import com.renrira.ssms.base.BaseActivity;

public class YouTubeStandalonePlayerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_standalone_player);
    }



    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
        final String currentVideoId = getIntent().getStringExtra("video_id");
        getLifecycle().addObserver(youTubePlayerView);

        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // Playback starts at 0 seconds; if the intent carried no "video_id" extra, the id
                // passed here is null.
                youTubePlayer.loadVideo(currentVideoId, 0f);

            }
        });
        youTubePlayerView.exitFullScreen();
    }
}
