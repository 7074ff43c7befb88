/*
 * Handles a tap on a quick-menu item. For a real menu with a target class, it opens social and web
 * links through static helpers on those activity classes or starts the class as an activity;
 * otherwise it shows a toast. The context, class and menu are fixed at construction.
 */
package com.renrira.ssms.extended;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.renrira.ssms.FacebookActivity;
import com.renrira.ssms.InstagramActivity;
import com.renrira.ssms.WeblinkActivity;
import com.renrira.ssms.WebsiteActivity;
import com.renrira.ssms.YouTubeActivity;
import com.renrira.ssms.model.Menu;
import com.renrira.ssms.model.QuickMenu;

public class MenuItemClickListener implements QuickMenu.OnQuickMenuClickListner{
    private Context context;
    private Class clazz;
    private Menu menu;

    public MenuItemClickListener(Context context, Class clazz, Menu menu) {
        this.context = context;
        this.clazz = clazz;
        this.menu = menu;
    }

    @Override
    public boolean onItemClick(QuickMenu alertDialog) {
        // A null menu counts as real, but a null class always leads to the toast.
        if((menu==null || !menu.isDummy()) && clazz!=null) {
            if (clazz == FacebookActivity.class) {
                FacebookActivity.openFacebookLink(context);
            } else if (clazz == YouTubeActivity.class) {
                YouTubeActivity.openYouTubeLink(context);
            } else if (clazz == WebsiteActivity.class) {
                WebsiteActivity.openWebsite(context);
            } else if (clazz == InstagramActivity.class) {
                InstagramActivity.openLink(context);
            } else if (clazz == WeblinkActivity.class) {
                WeblinkActivity.openWebLinkInBrowser(context, menu == null ? null : menu.getOptions());
            }else{
                Intent intent = new Intent(context, clazz);
                // Options are sent as their toString() text under the "options" extra.
                if(menu !=null && menu.getOptions() !=null)
                    intent.putExtra("options", menu.getOptions().toString());
                context.startActivity(intent);
            }
        }
        else{
            // An empty or missing message falls back to "Coming Soon".
            Toast.makeText(context, menu!=null && menu.getMessage() !=null && menu.getMessage().length()>0?menu.getMessage() : "Coming Soon", Toast.LENGTH_LONG).show();
        }
        // The result is false on every path.
        return false;
    }
}
