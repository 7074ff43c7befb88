package com.renrira.ssms;

import android.content.Context;

import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.util.Util;

/**
 * Holds the quick menu's link to the school's Website page.
 */
public class WebsiteActivity extends BaseActivity {

    public static void openWebsite(Context context) {
        Util.openLink(context, context.getString(R.string.website_link));
    }
}
