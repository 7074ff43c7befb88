/*
 * Checks the downloads list against the seeded server: file, web link, YouTube and Vimeo rows, and
 * paging past the first ten items. It also covers downloading a file and opening it in the in-app
 * PDF viewer, handing other file types to an outside app, and the toast shown when no outside
 * viewer resolves. open() builds the activity and waits for the first page, and row() scrolls to a
 * position and returns its bound view. started() polls for the next launched intent, because the
 * launch comes only after the download completes.
 */
package com.renrira.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ct7ct7ct7.androidvimeoplayer.view.VimeoPlayerView;
import com.renrira.ssms.common.PdfViewerActivity;
import com.renrira.ssms.common.youtube.YouTubeStandalonePlayerActivity;
import com.renrira.ssms.model.AppSetting;
import com.renrira.ssms.util.FileFinder;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import schoolserver.SchoolServer;

/**
 * Native graphics let the PDF viewer render real pixels; 360dp at xhdpi, a density of 2, gives the
 * 720-pixel page width asserted below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SchoolServer server;
    /**
     * Kept so that a test can pause and resume the list screen.
     */
    private ActivityController<DownloadsActivity> controller;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.signIn(app, "student", "learn123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DownloadsActivity open() throws Exception {
        controller = Robolectric.buildActivity(DownloadsActivity.class).setup();
        list = controller.get().findViewById(R.id.downloads_rv);
        // Ten rows make up the first page from the server.
        TestServer.waitUntil(() -> list.getAdapter().getItemCount() == 10);
        return controller.get();
    }

    private View row(int position) {
        list.scrollToPosition(position);
        // The idle lets the scroll lay out and bind the row; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Intent started(DownloadsActivity activity) throws Exception {
        // A one-slot array lets the lambda store the intent it polled for.
        Intent[] next = new Intent[1];
        TestServer.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void listsEachSourceNewestFirstAndLoadsTheNextPage() throws Exception {
        DownloadsActivity activity = open();
        assertEquals("Term 1 timetable", text(row(0), R.id.title));
        // A file not yet stored shows the download icon.
        assertEquals(app.getString(R.string.ssms_icon_download), text(row(0), R.id.download_file));

        row(1).findViewById(R.id.open_link_view).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // A web link row opens its address with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " https://example.org/school/holidays",
                browser.getAction() + " " + browser.getDataString());

        row(2).findViewById(R.id.youtube_thumbnail).performClick();
        assertEquals(YouTubeStandalonePlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(76979871, ((VimeoPlayerView) row(3).findViewById(R.id.vimeoPlayer)).getVideoId());

        row(0).findViewById(R.id.info_content).performClick();
        // The detail screen is built from the intent that the info tap started.
        DownloadDetailActivity detail = Robolectric.buildActivity(DownloadDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        View content = detail.getWindow().getDecorView();
        assertEquals("Term 1 timetable|Periods for each day of the week.|timetable.pdf", text(content, R.id.title)
                + "|" + text(content, R.id.description) + "|" + text(content, R.id.file_name));
        assertTrue(text(content, R.id.date).contains("2026"));

        // Scrolling far past the end asks for the next page, which adds one row and takes the
        // count from 10 to 11.
        list.scrollBy(0, 100000);
        TestServer.waitUntil(() -> list.getAdapter().getItemCount() == 11);
        assertEquals("Bus routes", text(row(10), R.id.title));
    }

    @Test
    public void downloadsAFileThenOpensItInThePdfViewer() throws Exception {
        DownloadsActivity activity = open();
        row(0).findViewById(R.id.download_file).performClick();
        Intent viewer = started(activity);
        // The file must now exist at the location FileFinder gives for this name, number and
        // folder.
        assertTrue(FileFinder.getFile(app, "timetable.pdf", 801, "Downloads").isFile());
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // After a pause and resume, the row of the now-stored file shows the folder-open icon.
        controller.pause().resume();
        assertEquals(app.getString(R.string.ssms_icon_folder_open), text(row(0), R.id.download_file));

        PdfViewerActivity pdf = Robolectric.buildActivity(PdfViewerActivity.class, viewer).setup().get();
        assertEquals("Term 1 timetable", pdf.getSupportActionBar().getTitle());
        RecyclerView pages = pdf.findViewById(R.id.pdf_pages);
        // The seeded PDF has one page.
        assertEquals(1, pages.getAdapter().getItemCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(720, page.getWidth());
        // The seeded PDF's blue rule, 89 to 92 points below the top edge.
        int rule = page.getPixel(360, Math.round(90.5f * 720 / 612));
        // The page is 612 points wide and drawn 720 pixels wide, so 90.5 points down maps to
        // Math.round(90.5 * 720 / 612) = Math.round(106.47) = pixel row 106, whose colour must be
        // mostly blue.
        assertTrue(Color.blue(rule) > 150 && Color.red(rule) < 80);
    }

    @Test
    public void storedFileShowsOpenOtherFilesGoOutAndNoViewerToasts() throws Exception {
        File stored = FileFinder.getFile(app, "uniform.txt", 9001, "Downloads");
        stored.getParentFile().mkdirs();
        // Writing the file before open() means row 4 counts as already stored from its first draw.
        Files.write(stored.toPath(), "old copy".getBytes());
        DownloadsActivity activity = open();
        assertEquals(app.getString(R.string.ssms_icon_folder_open), text(row(4), R.id.download_file));

        row(4).findViewById(R.id.download_file).performClick();
        Intent text = started(activity);
        // A stored text file goes to an outside app as ACTION_VIEW with type text/plain, not to
        // the PDF viewer.
        assertEquals(Intent.ACTION_VIEW + " text/plain", text.getAction() + " " + text.getType());

        AppSetting setting = Util.getAppSetting(app);
        setting.setPdf_viewer("external");
        // Stores the changed settings under the same key that signIn uses, so the next PDF open
        // goes to an outside app.
        Util.store(app, "app_setting", setting);
        // With activity checking on, Robolectric makes an intent that no registered activity
        // handles fail instead of just recording it, which leads to the toast awaited below.
        shadowOf(app).checkActivities(true);
        row(0).findViewById(R.id.download_file).performClick();
        TestServer.waitUntil(() -> "File is there but viewer not found".equals(ShadowToast.getTextOfLatestToast()));
    }
}
