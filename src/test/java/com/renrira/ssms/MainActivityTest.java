/*
 * Exercises the start screen's sign-in form and the menu it builds from the stored settings, using
 * the seeded student and teacher accounts on the in-process server. The first test goes through
 * the form itself. The second signs in through TestServer beforehand, so the menu shows at once,
 * then taps entries by their label through row().
 */
package com.renrira.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.renrira.ssms.common.VideoGalleryActivity;
import com.renrira.ssms.student.HomeworkActivity;
import com.renrira.ssms.util.Util;

import com.renrira.ssms.extended.MenuItemClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Finds a menu entry by its exact label among menu_list's children, each treated as a
     * TextView, and fails the test when none matches.
     */
    static View row(MainActivity activity, String title) {
        LinearLayout menus = activity.findViewById(R.id.menu_list);
        for (int i = 0; i < menus.getChildCount(); i++) {
            if (((TextView) menus.getChildAt(i)).getText().toString().equals(title)) return menus.getChildAt(i);
        }
        throw new AssertionError("no menu " + title);
    }

    @Test
    public void signInRefusesWrongPasswordThenStoresUserAndSettingsAndShowsMenus() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText username = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);
        View signIn = activity.findViewById(R.id.sign_in_button);

        password.setText("learn123");
        signIn.performClick();
        // With only the password filled, the username gets the required-field error and the
        // password gets none.
        assertEquals(activity.getString(R.string.error_field_required), username.getError().toString());
        assertNull(password.getError());

        username.setText("student");
        password.setText("wrong");
        signIn.performClick();
        // A failed sign-in answers with a toast only after the server replies, so the test polls
        // for it.
        TestServer.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // A refused sign-in stores neither a user nor a student profile.
        assertNull(Util.getUser(activity));
        assertNull(Util.getStudent(activity));

        password.setText("learn123");
        signIn.performClick();
        LinearLayout menus = activity.findViewById(R.id.menu_list);
        // The menu is filled after the server answers, so the test waits for its first entry.
        TestServer.waitUntil(() -> menus.getChildCount() > 0);
        assertEquals("Ravi Kumar", Util.getUser(activity).getName());
        assertEquals("English", Util.getStudent(activity).getSubjects()[0].toString());
        // The nine menus in the stored settings become nine rows, and the sign-in form is hidden.
        assertEquals(9, Util.getAppSetting(activity).getMenus().length);
        assertEquals(9, menus.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.login_form).getVisibility());

        // For a student, the Homework entry opens the homework viewer.
        row(activity, "Homework").performClick();
        assertEquals(HomeworkActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuEntriesOpenTheirScreenOrShowTheirMessage() throws Exception {
        // Signing in before the activity is built means it starts with the teacher's stored user
        // and settings.
        TestServer.signIn(RuntimeEnvironment.getApplication(), "teacher", "teach123");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        row(activity, "Video Gallery").performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery entry passes its options as a JSON string whose gallery_category_pk is 1.
        assertEquals(1, JsonParser.parseString(gallery.getStringExtra("options")).getAsJsonObject()
                .get("gallery_category_pk").getAsInt());

        row(activity, "Homework").performClick();
        // The same Homework label opens the upload screen for a teacher.
        assertEquals(UploadHomeworkActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        row(activity, "Fee Portal").performClick();
        assertEquals("https://example.org/school/fees", shadowOf(activity).getNextStartedActivity().getDataString());

        row(activity, "Library").performClick();
        // An entry that carries a message shows it as a toast instead of opening a screen;
        // Transport shows the general Coming Soon text.
        assertEquals("Library opens in June", ShadowToast.getTextOfLatestToast());
        row(activity, "Transport").performClick();
        assertEquals("Coming Soon", ShadowToast.getTextOfLatestToast());

        // a web link entry without its menu has no link to open
        new MenuItemClickListener(activity, WeblinkActivity.class, null).onItemClick(null);
        assertEquals("Link not available", ShadowToast.getTextOfLatestToast());
    }
}
