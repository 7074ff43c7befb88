/*
 * Covers the teacher's homework upload flow on the seeded server: finding a class, writing
 * homework per subject, attaching a titled file and a YouTube video, saving, and reading
 * everything back. It then covers the 20 MB attachment limit, deleting a stored attachment, and a
 * class without subjects. detail() builds the detail screen and waits for its subject rows. Child
 * screens are built from the pending request with started(), finished with done(), and their
 * result handed back with answer(). Saved records are checked straight in the server's homework
 * array.
 */
package com.renrira.ssms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.renrira.ssms.common.VideoIdSelectorActivity;
import com.renrira.ssms.common.util.FileUtility;
import com.renrira.ssms.model.AttachmentData;
import com.renrira.ssms.model.HomeworkSubject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class UploadHomeworkTest {

    /**
     * ISO date string of the current day, used both in the expected extras and in the record
     * seeded by the second test.
     */
    private final String today = LocalDate.now().toString();
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.signIn(RuntimeEnvironment.getApplication(), "teacher", "teach123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void classFoundAndItsHomeworkTextFileAndVideoSavedAndReadBack() throws Exception {
        UploadHomeworkActivity list = Robolectric.buildActivity(UploadHomeworkActivity.class).setup().get();
        RecyclerView classes = list.findViewById(R.id.homework_class_list);
        // Two classes are listed; searching for 5 A narrows them to one.
        TestServer.waitUntil(() -> classes.getChildCount() == 2);
        type(list, R.id.search, "5 A");
        TestServer.waitUntil(() -> classes.getChildCount() == 1);
        classes.getChildAt(0).performClick();
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        // The tapped class opens its detail screen for today's homework, editable, with class_pk
        // 10.
        assertEquals("10 Class 5 A " + today + " Homework true", opened.getIntExtra("class_pk", 0) + " "
                + opened.getStringExtra("class_name") + " " + opened.getStringExtra("date") + " "
                + opened.getStringExtra("type") + " " + opened.getBooleanExtra("editable", false));
        // Class 10 has three subjects, so three rows are awaited.
        UploadHomeworkDetailActivity detail = detail(opened, 3);
        View english = ((ListView) detail.findViewById(R.id.homework_detail_list)).getChildAt(0);
        ((EditText) english.findViewById(R.id.homework_detail_item_edit_text)).setText("Read chapter 3");

        shadowOf(detail).clickMenuItem(R.id.menu_attach);
        detail.findViewById(R.id.pick_file).performClick();
        // A 300-byte file is picked; the screen then starts a titling screen, which the next line
        // waits for.
        answer(detail, new Intent().setData(file("notes.txt", 300)));
        TestServer.waitUntil(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        // peek leaves the request queued, so answer() at the end of this step still finds it.
        Activity title = started(detail, ImageWithEditTextActivity.class);
        type(title, R.id.text, "Chapter notes");
        answer(detail, done(title));
        ListView files = detail.findViewById(R.id.homework_attachment_list);
        TestServer.waitUntil(() -> files.getAdapter().getCount() == 1);

        // The English row's attachment button adds the video to that subject, not to the
        // class-wide file list.
        english.findViewById(R.id.attachment_btn).performClick();
        detail.findViewById(R.id.youtube_video).performClick();
        Activity video = started(detail, VideoIdSelectorActivity.class);
        type(video, R.id.video_id, "dQw4w9WgXcQ");
        type(video, R.id.video_title, "Grammar");
        answer(detail, done(video));

        shadowOf(detail).clickMenuItem(R.id.menu_save);
        // Saving ends with the screen finishing, a success toast and RESULT_OK.
        TestServer.waitUntil(detail::isFinishing);
        assertEquals("Uploaded Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Passing the result back makes the class list show the class as assigned with one
        // subject.
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, null);
        TestServer.waitUntil(() -> "Assigned".equals(text(classes.getChildAt(0), R.id.homework_assigned)));
        assertEquals("1 Subjects Assigned", text(classes.getChildAt(0), R.id.homework_Subjects));

        // A fresh detail screen loads what was just saved.
        UploadHomeworkDetailActivity again = detail(opened, 3);
        ListView againSubjects = again.findViewById(R.id.homework_detail_list);
        HomeworkSubject subject = (HomeworkSubject) againSubjects.getAdapter().getItem(0);
        // a row view that the list hands on to the next subject no longer writes into the first
        View reused = againSubjects.getAdapter().getView(0, null, againSubjects);
        againSubjects.getAdapter().getView(1, reused, againSubjects);
        ((EditText) reused.findViewById(R.id.homework_detail_item_edit_text)).setText("Learn the poem");
        assertEquals("Learn the poem", ((HomeworkSubject) againSubjects.getAdapter().getItem(1)).getHomework());
        AttachmentData v = subject.getAttachments().get(0);
        // The first subject keeps its text and holds the video as its first attachment.
        assertEquals("Read chapter 3 youtube dQw4w9WgXcQ Grammar",
                subject.getHomework() + " " + v.getSource() + " " + v.getLink() + " " + v.getTitle());
        AttachmentData f = (AttachmentData) ((ListView) again.findViewById(R.id.homework_attachment_list))
                .getAdapter().getItem(0);
        // The class-wide file keeps the title typed in the titling screen, and its 300 bytes are
        // shown as 0.3 KB.
        assertEquals("Chapter notes notes.txt 0.3 KB", f.getTitle() + " " + f.getFile().getOriginal_file_name()
                + " " + f.getFile().getSize());
        // The stored file's URL serves back all 300 bytes.
        assertEquals(300, new URL(f.getFile().getUrl()).openStream().readAllBytes().length);
    }

    @Test
    public void sizeLimitDeletionAndClassWithoutSubjects() throws Exception {
        // The server's live homework array: records added here are what the screen loads, and
        // saving writes back into them.
        JsonArray stored = server.data.getAsJsonArray("homework");
        // A record for class 10 today, with no subject texts and one stored video.
        stored.add(JsonParser.parseString("{class_pk: 10, date: '" + today + "', type: 'Homework', subjects: {},"
                + " attachments: [{pk: 900, source: 'youtube', link: 'abc', title: 'Old'}]}"));
        UploadHomeworkDetailActivity detail = detail(new Intent().putExtra("class_pk", 10)
                .putExtra("date", today).putExtra("type", "Homework"), 3);
        ListView files = detail.findViewById(R.id.homework_attachment_list);
        assertTrue(shows(detail, "Save") && shows(detail, "Attach"));
        shadowOf(detail).clickMenuItem(R.id.menu_attach);
        detail.findViewById(R.id.pick_from_gallery).performClick();
        // 15,000,000 plus 6,000,000 bytes is 21,000,000, over the 20 MB limit. So only a.pdf joins
        // the stored video, and the list shows two items along with a warning toast.
        ClipData two = ClipData.newRawUri("", file("a.pdf", 15000000));
        two.addItem(new ClipData.Item(file("b.pdf", 6000000)));
        Intent picked = new Intent();
        picked.setClipData(two);
        answer(detail, picked);
        TestServer.waitUntil(() -> files.getAdapter().getCount() == 2 && ShadowToast.getLatestToast() != null);
        assertEquals("The files you are trying to send exceed the 20 MB total attachment limit",
                ShadowToast.getTextOfLatestToast());

        // the video row drawn in the pdf row's view shows its own thumbnail, title and source
        View video = files.getAdapter().getView(0, files.getAdapter().getView(1, null, files), files);
        // The thumbnail, title and size views must all be visible on the reused view.
        for (int id : new int[]{R.id.imageview_layout, R.id.title, R.id.size}) {
            assertEquals(View.VISIBLE, video.findViewById(id).getVisibility());
        }

        // Row 0 is the stored video; the first entry of its popup menu removes it, leaving only
        // a.pdf.
        files.getChildAt(0).findViewById(R.id.more_button).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, 0, 0);
        TestServer.waitUntil(() -> files.getAdapter().getCount() == 1);
        shadowOf(detail).clickMenuItem(R.id.menu_save);
        TestServer.waitUntil(detail::isFinishing);
        JsonArray left = stored.get(0).getAsJsonObject().getAsJsonArray("attachments");
        // Saving writes the remaining attachment back into the seeded record.
        assertEquals("a.pdf", left.get(0).getAsJsonObject().get("title").getAsString());

        // Class 11 has no subjects, so zero rows are awaited, a toast explains why, and Save and
        // Attach are not shown.
        UploadHomeworkDetailActivity empty = detail(new Intent().putExtra("class_pk", 11), 0);
        TestServer.waitUntil(() -> "No Subjects Available For This Class".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shows(empty, "Save") || shows(empty, "Attach"));
    }

    private UploadHomeworkDetailActivity detail(Intent intent, int rows) throws Exception {
        UploadHomeworkDetailActivity a;
        synchronized (server.data) { // the server answers once the menu exists, as on a device
            a = Robolectric.buildActivity(UploadHomeworkDetailActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView subjects = a.findViewById(R.id.homework_detail_list);
        // The rows are awaited only after the lock is released, once setup and one looper idle
        // have run.
        TestServer.waitUntil(() -> subjects.getChildCount() == rows);
        return a;
    }

    private static Activity started(Activity a, Class<? extends Activity> screen) {
        // Builds the child screen from the pending request without removing it from the queue.
        return Robolectric.buildActivity(screen, shadowOf(a).peekNextStartedActivityForResult().intent).setup().get();
    }

    private static Intent done(Activity screen) {
        // Tapping Done sets the child's result, which is returned for answer().
        screen.findViewById(R.id.done).performClick();
        return shadowOf(screen).getResultIntent();
    }

    private static void answer(Activity a, Intent result) {
        // Pops the next request started for a result and answers it with RESULT_OK and the given
        // data.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    private static Uri file(String name, int size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Writes a file of the given size, all zero bytes, and returns the URI that FileUtility
        // makes for it.
        Files.write(f.toPath(), new byte[size]);
        return FileUtility.getFileUri(RuntimeEnvironment.getApplication(), f);
    }

    private static boolean shows(Activity a, String text) {
        ArrayList<View> views = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // A match counts only when the view and all its ancestors are visible, so hidden menu
        // entries do not count.
        return views.stream().anyMatch(View::isShown);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
