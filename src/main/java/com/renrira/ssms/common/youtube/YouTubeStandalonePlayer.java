package com.renrira.ssms.common.youtube;

import android.content.Context;
import android.content.Intent;

public class YouTubeStandalonePlayer {

    /**
     * Opens the in-app player on the video of a YouTube link or bare id.
     */
    public static Intent createVideoIntent(Context context, String link) {
        Intent intent = new Intent(context, YouTubeStandalonePlayerActivity.class);
        intent.putExtra("video_id", YoutubeHelper.getVideoId(link));
        return intent;
    }
}
