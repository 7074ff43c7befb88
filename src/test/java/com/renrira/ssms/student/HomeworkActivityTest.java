/*
 * Robolectric tests of the student homework screen, run against a local server that is started and
 * signed in as a student for each test. The first test adds a homework entry for today, with a PDF
 * attachment, straight into the server's data. It checks the rendered page, downloads the file,
 * and confirms that after a restart the same page offers open instead of download. The second test
 * walks the pager's arrows, whose pages run over HomeworkActivity.DAYS days ending with today, and
 * checks that they are disabled at both ends.
 */
package com.renrira.ssms.student;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.renrira.ssms.R;
import com.renrira.ssms.TestServer;
import com.renrira.ssms.common.PdfViewerActivity;
import com.renrira.ssms.util.FileFinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class HomeworkActivityTest {
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.signIn(RuntimeEnvironment.getApplication(), "student", "learn123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Formats the date offset days before today as a two-digit day, English three-letter month and
     * four-digit year, to match the page's date text; offset 0 is today and 1 is yesterday.
     */
    private static String day(int offset) {
        return LocalDate.now().minusDays(offset).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH));
    }

    /** The pager's page showing the given date, once its homework has arrived. */
    private static View page(HomeworkActivity activity, String date) throws InterruptedException {
        ViewGroup pager = activity.findViewById(R.id.homework_pager);
        // A one-element array lets the lambda hand the matching view out, since captured locals
        // must be effectively final.
        View[] found = new View[1];
        TestServer.waitUntil(() -> {
            // ViewPager keeps only the pages near the current one as children, so this polls until
            // the wanted page is attached and shows its date; if several pages match, the last one
            // scanned wins.
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView d = pager.getChildAt(i).findViewById(R.id.homework_date);
                if (date.contentEquals(d.getText())) found[0] = pager.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void studentReadsTodaysHomeworkAndDownloadsItsFile() throws Exception {
        // The bytes only need to survive the round trip; they are compared unchanged with the
        // downloaded file.
        byte[] pdf = "%PDF-1.4 sums".getBytes();
        String url = server.storeFile("sums.pdf", "application/pdf", pdf);
        // Gson's fromJson parses leniently, so unquoted keys and single quotes are accepted. The
        // size '13 B' equals the 13 bytes of the content above, and subject key 102 is the one the
        // attachment's subject_pk points to.
        JsonObject stored = server.gson.fromJson("{class_pk: 10, date: '" + LocalDate.now() + "', type: 'Homework',"
                + " subjects: {'102': 'Exercise 3.1'}, attachments: [{pk: 900, subject_pk: 102, source: 'file',"
                + " title: 'Sums', file: {pk: 77, ctype: 'application/pdf', size: '13 B', url: '" + url + "',"
                + " original_file_name: 'sums.pdf'}}]}", JsonObject.class);
        // The server's routes synchronize on data, so changes from the test thread take the same
        // lock.
        synchronized (server.data) {
            server.data.getAsJsonArray("homework").add(stored);
        }
        ActivityController<HomeworkActivity> controller = Robolectric.buildActivity(HomeworkActivity.class).setup();
        HomeworkActivity activity = controller.get();
        View today = page(activity, day(0));
        assertEquals("Mathematics", text(today, R.id.homework_subject));
        assertEquals("Exercise 3.1", text(today, R.id.homework_assigned));
        // The subject icon is expected to show the first letter of Mathematics.
        assertEquals("M", text(today, R.id.subject_icon));
        assertEquals("Sums", text(today, R.id.file_name));
        // The open button stays hidden until the file has been downloaded.
        assertEquals(View.GONE, today.findViewById(R.id.button_open).getVisibility());

        today.findViewById(R.id.download_button).performClick();
        // The target path is worked out before the download, from the file name, the file pk 77
        // and the Homework_files folder.
        File file = FileFinder.getFile(activity, "sums.pdf", 77, "Homework_files");
        // The viewer is expected to start only after the download completes, so waiting for it
        // also makes the file safe to read.
        TestServer.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());

        // A full stop-and-restart cycle is expected to reload the pages, so the wait below lasts
        // until the pager's first child is no longer the old view.
        controller.pause().stop().restart().start().resume();
        ViewGroup pager = activity.findViewById(R.id.homework_pager);
        TestServer.waitUntil(() -> pager.getChildCount() > 0 && pager.getChildAt(0) != today);
        View refreshed = page(activity, day(0));
        // With the file already on disk, the reloaded page hides download, and open goes straight
        // to the in-app viewer.
        assertEquals(View.GONE, refreshed.findViewById(R.id.download_button).getVisibility());
        refreshed.findViewById(R.id.button_open).performClick();
        assertEquals(PdfViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void arrowsStopAtTheEndsAndAnEmptyDayShowsNothing() throws Exception {
        HomeworkActivity activity = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.homework_pager);
        View today = page(activity, day(0));
        // Today is the last page, at index DAYS - 1, so its right arrow is disabled and its left
        // arrow is enabled.
        assertEquals(HomeworkActivity.DAYS - 1, pager.getCurrentItem());
        assertFalse(today.findViewById(R.id.right_arrow).isEnabled());
        assertTrue(today.findViewById(R.id.left_arrow).isEnabled());
        // No homework was added in this test, so both lists on today's page are expected to be
        // empty.
        assertEquals(0, ((ViewGroup) today.findViewById(R.id.homework_list)).getChildCount());
        assertEquals(0, ((ViewGroup) today.findViewById(R.id.attachments_layout)).getChildCount());

        today.findViewById(R.id.left_arrow).performClick();
        assertEquals(HomeworkActivity.DAYS - 2, pager.getCurrentItem());
        // The right arrow on yesterday's page moves back to today.
        page(activity, day(1)).findViewById(R.id.right_arrow).performClick();
        assertEquals(HomeworkActivity.DAYS - 1, pager.getCurrentItem());

        // Jumping to page 0 without animation shows the oldest day, DAYS - 1 days back, where only
        // the right arrow works.
        pager.setCurrentItem(0, false);
        View first = page(activity, day(HomeworkActivity.DAYS - 1));
        assertFalse(first.findViewById(R.id.left_arrow).isEnabled());
        assertTrue(first.findViewById(R.id.right_arrow).isEnabled());
    }
}
