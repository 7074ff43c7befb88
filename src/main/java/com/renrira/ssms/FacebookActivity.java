package com.renrira.ssms;

import android.content.Context;

import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.util.Util;

/**
 * Holds the quick menu's link to the school's Facebook page.
 */
public class FacebookActivity extends BaseActivity {

    public static void openFacebookLink(Context context) {
        Util.openLink(context, context.getString(R.string.facebook_link));
    }
}
