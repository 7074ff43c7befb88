/*
 * Shows one video gallery as a YouTube player above a vertical list of that gallery's videos.
 * onPostCreate wires the player and its listeners, then fetches the videos for the gallery_pk
 * extra; on success the list adapter is set and the first video is cued. Taps in the list come
 * back through the VideoPlayer methods. currentVideoId is shared between those methods and the
 * player's onReady, so a video chosen before the player is ready is cued once it is. Orientation,
 * full-screen and picture-in-picture changes toggle between a full-screen player and the player
 * with the list shown.
 */
package com.renrira.ssms.common;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.renrira.ssms.R;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.common.adaptors.GalleryVideoListAdapter;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.model.Video;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.CallbackHandler;
import com.renrira.ssms.util.Util;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class GalleryVideoListActivity extends BaseActivity implements VideoPlayer {

    private YouTubePlayerView youTubePlayerView;
    /**
     * Stays null until onReady delivers the player; until then loadVideo and cueVideo only record
     * the id.
     */
    private YouTubePlayer youTubePlayer;
    private RecyclerView recyclerView;
    /**
     * Last id passed to loadVideo or cueVideo, read by onReady so an early choice is not lost.
     */
    private String currentVideoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_video_list);
        recyclerView = findViewById(R.id.video_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the list and enters full screen, and portrait reverses both; any other
        // orientation value leaves the screen as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideToolbarAndStatusBar();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showStatusAndToolbar();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        youTubePlayerView = findViewById(R.id.youtube_player_view);
        // The player view observes this activity's lifecycle, so it receives the activity's
        // lifecycle events without extra calls here.
        getLifecycle().addObserver(youTubePlayerView);
        // Must follow the findViewById above, because initPictureInPicture adds its button to
        // youTubePlayerView's controls.
        initPictureInPicture();

        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer player) {
                youTubePlayer = player;
                // If the album response arrived before the player was ready, cueVideo only saved
                // the id, so it is cued here instead.
                if (currentVideoId != null) {
                    youTubePlayer.cueVideo(currentVideoId, 0);
                }
            }
        });

        youTubePlayerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                // Sensor landscape lets the device sit in either landscape direction while full
                // screen.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        });
        // The extra must be a decimal string; Long.parseLong throws NumberFormatException for null
        // or non-numeric text.
        openVideoAlbum(Long.parseLong(getIntent().getStringExtra("gallery_pk")));
    }

    private void showStatusAndToolbar() {
        // Leaves full screen before the list is shown again, so the player and the list share the
        // screen.
        youTubePlayerView.exitFullScreen();
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void hideToolbarAndStatusBar() {
        recyclerView.setVisibility(View.GONE);
        youTubePlayerView.enterFullScreen();
    }

    /**
     * Requests the gallery's videos with the stored user's token; the progress indicator shown
     * here is hidden on both failure paths and on success.
     */
    private void openVideoAlbum(long galleryPk) {
        User user = Util.getUser(this);
        AppService appService = ServiceLoader.createService(AppService.class);
        Call<ResponseBody> call = appService.videos("mobile", user.getToken(), galleryPk);
        showProgress("");
        call.enqueue(new CallbackHandler<Video[]>(this, true,
                Video[].class) {
            @Override
            protected void failure(Throwable ex) {
                hideProgress();
            }

            @Override
            protected void failure(Response<ResponseBody> response) {
                hideProgress();
            }

            @Override
            protected void success(Video[] videos) {
                hideProgress();
                GalleryVideoListAdapter adapter = new GalleryVideoListAdapter(GalleryVideoListActivity.this,
                        videos, GalleryVideoListActivity.this);
                // The adapter gets this activity as its VideoPlayer, so a tapped row calls
                // loadVideo here.
                recyclerView.setAdapter(adapter);
                // Cue the first video of the album so it is ready to play
                if (videos != null && videos.length > 0) {
                    // Cueing shows the first video ready to play without starting playback; an
                    // empty or null array leaves the player idle.
                    cueVideo(
                            videos[0].getType(),
                            videos[0].getId(),
                            videos[0].getTitle());
                }
            }
        });
    }

    /**
     * Starts playback of the tapped video at 0 seconds; if the player is not ready yet, the id
     * waits and onReady later cues it rather than playing it.
     */
    @Override
    public void loadVideo(String type, String id, String title) {
        currentVideoId = id;
        if (youTubePlayer == null) return;
        youTubePlayer.loadVideo(currentVideoId, 0);
    }

    /**
     * Same as loadVideo but only prepares the video without playing it; type and title are not
     * used here.
     */
    @Override
    public void cueVideo(String type, String id, String title) {
        currentVideoId = id;
        if (youTubePlayer == null) return;
        youTubePlayer.cueVideo(currentVideoId, 0);
    }

    @Override
    public void onBackPressed() {
        // In landscape, back returns to portrait instead of leaving the screen
        Configuration currentConfiguration = getResources().getConfiguration();
        if (currentConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    private void initPictureInPicture() {
        // Picture-in-picture needs API 24 (N) and the device feature; without either, no button is
        // added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            return;

        ImageView pictureInPictureIcon = new ImageView(this);
        pictureInPictureIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_picture_in_picture_24dp));
        pictureInPictureIcon.setOnClickListener(view -> enterPictureInPictureMode());
        // The icon goes into the player's own control bar, so it shows and hides with the player
        // UI.
        youTubePlayerView.getPlayerUiController().addView(pictureInPictureIcon);
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Entering picture-in-picture hides the list, goes full screen and hides the player
        // controls so only the video fills the small window; leaving restores all three.
        if (isInPictureInPictureMode) {
            hideToolbarAndStatusBar();
            youTubePlayerView.getPlayerUiController().showUi(false);
        } else {
            showStatusAndToolbar();
            youTubePlayerView.getPlayerUiController().showUi(true);
        }
    }
}
