package com.renrira.ssms;

import android.content.Context;

import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.util.Util;

/**
 * Holds the quick menu's link to the school's Instagram page.
 */
public class InstagramActivity extends BaseActivity {

    public static void openLink(Context context) {
        Util.openLink(context, context.getString(R.string.instagram_link));
    }
}
