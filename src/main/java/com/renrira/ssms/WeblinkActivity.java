package com.renrira.ssms;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrira.ssms.base.BaseActivity;
import com.renrira.ssms.util.Util;

/**
 * Holds the quick menu's link that the menu entry's options carry under "link".
 */
public class WeblinkActivity extends BaseActivity {

    public static void openWebLinkInBrowser(Context context, JsonObject options) {
        JsonElement link = options == null ? null : options.get("link");
        if (link == null || link.isJsonNull()) {
            Util.showToast(context, "Link not available");
            return;
        }
        Util.openLink(context, link.getAsString());
    }
}
