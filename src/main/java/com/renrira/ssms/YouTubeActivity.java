package com.renrira.ssms;

import android.content.Context;

import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.util.Util;

/**
 * Holds the quick menu's link to the school's YouTube page.
 */
public class YouTubeActivity extends BaseActivity {

    public static void openYouTubeLink(Context context) {
        Util.openLink(context, context.getString(R.string.youtube_link));
    }
}
