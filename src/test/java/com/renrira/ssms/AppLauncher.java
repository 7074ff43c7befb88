/*
 * Builds MainActivity under Robolectric with native graphics, optionally fills the username and
 * password fields and clicks sign in, waits for the result, then draws the window's decor view
 * into a bitmap and saves it as a PNG. The wait ends on either outcome, so a failed sign-in still
 * produces a picture.
 */
package com.renrira.ssms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app in its host against the running server (system property ssms.server.url, else the
 * server_url setting), signs in when ssms.user and ssms.password are given, and writes the screen
 * to target/app.png. Not a test: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and have a size before drawing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String user = System.getProperty("ssms.user");
        // Without ssms.user the screen is captured as it first appears, with the sign-in form
        // unsubmitted.
        if (user != null) {
            ((EditText) activity.findViewById(R.id.username)).setText(user);
            ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("ssms.password"));
            activity.findViewById(R.id.sign_in_button).performClick();
            ViewGroup menus = activity.findViewById(R.id.menu_list);
            // Menu rows mean sign-in succeeded and a toast means it failed; the toast is printed
            // so a failure shows in the output.
            TestServer.waitUntil(() -> menus.getChildCount() > 0
                    || ShadowToast.getTextOfLatestToast() != null);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view's size comes from the @Config qualifiers: 360dp x 640dp at xhdpi is 720 x
        // 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/app.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/app.png");
    }
}
