/*
 * Robolectric tests that drive the video gallery screens against a local school server, which is
 * started and signed in as a teacher before each test and stopped after it. The gallery list is
 * opened either through the quick menu's listener or straight from an intent carrying an options
 * JSON string, and is then paged by scrolling to its end. Tapping an album opens the album's video
 * list, whose player and list visibility are checked across rotation and picture-in-picture. Other
 * tests cover the standalone player fed a short link, and a category with no albums.
 */
package com.renrira.ssms.common;

import static com.renrira.ssms.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrira.ssms.R;
import com.renrira.ssms.TestServer;
import com.renrira.ssms.common.youtube.YouTubeStandalonePlayer;
import com.renrira.ssms.common.youtube.YouTubeStandalonePlayerActivity;
import com.renrira.ssms.extended.MenuItemClickListener;
import com.renrira.ssms.model.Menu;
import com.renrira.ssms.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import schoolserver.SchoolServer;

/**
 * The fixed screen qualifiers decide how many rows the lists lay out, which the child counts and
 * the large scroll distances below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoGalleryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The first test restarts the server mid-way and stores the new instance here, so tearDown
     * stops whichever instance is current.
     */
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        // Starting the server and signing in come before any activity is built, because each
        // activity begins loading from the server during setup.
        server = TestServer.start();
        TestServer.signIn(context, "teacher", "teach123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The gallery as the quick menu starts it, with the video gallery entry's options. */
    private VideoGalleryActivity galleryFromQuickMenu() {
        // A bare host activity records the start request, so the intent built by the menu listener
        // can be read back and replayed into a real gallery.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        for (Menu menu : Util.getAppSetting(context).getMenus()) {
            // Only the entry keyed video_gallery is clicked, so the replayed intent carries that
            // entry's options.
            if (menu.getKey().equals("video_gallery")) {
                new MenuItemClickListener(host, VideoGalleryActivity.class, menu).onItemClick(null);
            }
        }
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(VideoGalleryActivity.class, intent).setup().get();
    }

    private VideoGalleryActivity gallery(String options) {
        Intent intent = new Intent(context, VideoGalleryActivity.class);
        // A null options string leaves the extra out entirely instead of storing a null value.
        if (options != null) intent.putExtra("options", options);
        return Robolectric.buildActivity(VideoGalleryActivity.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The stand-in player's text: "Cued: id" or "Playing: id". */
    private static String player(Activity activity) {
        // The player view's first child is read as a TextView, so this helper works only while
        // that child is a TextView.
        ViewGroup view = activity.findViewById(R.id.youtube_player_view);
        return ((TextView) view.getChildAt(0)).getText().toString();
    }

    @Test
    public void albumsOfOneCategoryComeOverTwoPagesAndOpenOnTap() throws Exception {
        VideoGalleryActivity activity = galleryFromQuickMenu();
        RecyclerView list = activity.findViewById(R.id.gallery_list_rv);
        // The wait needs both the first page of 20 albums and at least one laid-out row, because
        // rows are read by child index right after.
        waitUntil(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        View first = list.getChildAt(0);
        assertEquals("Annual Day", text(first, R.id.title));
        assertEquals("3 videos", text(first, R.id.video_count));
        assertEquals("28 Jul 2026", text(first, R.id.date));
        // Preferences file ssms opened with mode 0 (private); opening the gallery is expected to
        // have recorded the seen_NewVideoGallery key.
        assertTrue(context.getSharedPreferences("ssms", 0).contains("seen_NewVideoGallery"));

        // the second page fails while the server is down; scrolling again asks for it once more
        server.stop();
        // Scrolling far past the end asks for the next page while the server is stopped, so that
        // request fails.
        list.scrollBy(0, 100000);
        // Idling the main looper runs the callbacks the scroll posted before the wait below checks
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure the count is back at 20 with no extra row, and page still reads 1, so
        // the failed page was not counted as loaded.
        waitUntil(() -> list.getAdapter().getItemCount() == 20 && activity.page == 1);
        server = TestServer.start();
        // The new instance gets its own sign-in before paging is retried.
        TestServer.signIn(context, "teacher", "teach123");
        list.scrollBy(0, -100);
        // Scrolling up a little and then to the end again makes a fresh scroll reach the end; 25
        // rows means 20 from the first page plus 5 from the second.
        list.scrollBy(0, 100000);
        waitUntil(() -> list.getAdapter().getItemCount() == 25);

        // Back at the top, so child 0 is the first album again before it is tapped.
        list.scrollBy(0, -100000);
        waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryVideoListActivity.class.getName(), open.getComponent().getClassName());
        // The tapped album's pk travels as a string extra, and 901 is the same album the next test
        // opens directly.
        assertEquals("901", open.getStringExtra("gallery_pk"));
    }

    @Test
    public void albumCuesItsFirstVideoAndATapLoadsAnother() throws Exception {
        Intent intent = new Intent(context, GalleryVideoListActivity.class).putExtra("gallery_pk", "901");
        ActivityController<GalleryVideoListActivity> controller =
                Robolectric.buildActivity(GalleryVideoListActivity.class, intent).setup();
        GalleryVideoListActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.video_list);
        // Three rows are expected, matching the "3 videos" count the gallery showed for this
        // album.
        waitUntil(() -> list.getChildCount() == 3);
        // The first video is only cued when the album opens; it starts playing only after a row is
        // tapped.
        assertEquals("Cued: EQysim8UawH", player(activity));
        assertEquals("Annual Day part 2", text(list.getChildAt(1), R.id.title));
        list.getChildAt(1).performClick();
        assertEquals("Playing: E_PfwLQVcXz", player(activity));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Each visibility is read from the list view found before the changes, so the expected
        // values hold only while that same view stays on screen.
        int land = list.getVisibility();
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        int port = list.getVisibility();
        // Picture-in-picture is toggled by calling the callback directly with an empty
        // Configuration.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        int pip = list.getVisibility();
        activity.onPictureInPictureModeChanged(false, new Configuration());
        // Expected order: hidden in landscape, shown in portrait, hidden in picture-in-picture,
        // shown again after leaving it.
        assertEquals(List.of(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE),
                List.of(land, port, pip, list.getVisibility()));
    }

    @Test
    public void standalonePlayerLoadsTheLinksVideo() {
        // A youtu.be short link; the player is expected to start playing the id taken from its
        // path at once, not merely cue it.
        Intent intent = YouTubeStandalonePlayer.createVideoIntent(context, "https://youtu.be/EQysim8UawH");
        Activity activity = Robolectric.buildActivity(YouTubeStandalonePlayerActivity.class, intent).setup().get();
        assertEquals("Playing: EQysim8UawH", player(activity));
    }

    @Test
    public void emptyFirstPageToastsAndAShortPageEndsPaging() throws Exception {
        // Category pk 2 is expected to have no albums, which should give a toast and an empty
        // adapter.
        VideoGalleryActivity empty = gallery("{\"gallery_category_pk\":2}");
        waitUntil(() -> "No video gallery available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.gallery_list_rv)).getAdapter().getItemCount());

        // With no options every category is listed. The second page brings 6 rows, 20 + 6 = 26,
        // and because that is fewer than a full page of 20, paging stops.
        VideoGalleryActivity all = gallery(null);
        RecyclerView list = all.findViewById(R.id.gallery_list_rv);
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        list.scrollBy(0, 100000);
        waitUntil(() -> list.getAdapter().getItemCount() == 26);
        // Scrolling past the short last page drops the footer row again without a request. (The
        // footer's moment on screen is not asserted: the host's frames move the clock on by
        // varying steps, so the posted removal may already have run.)
        list.scrollBy(0, 100000);
        // Idling for a simulated second lets posted and briefly delayed tasks run, so a stray
        // request would have had time to add rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(26, list.getAdapter().getItemCount());
        // Page 2 confirms that the scroll past the short page did not count as another load.
        assertEquals(2, all.page);
    }
}
