/*
 * Drives CommunicationDetailActivity against a test server, signed in as a teacher. It reads a
 * thread, replies with text and files, and checks an empty thread, the attachment limit and a
 * reply sent after the server stops. The helpers open the activity for a communication pk, count
 * and lay out rows of the messages RecyclerView, and read a row's text view only when it is
 * visible. They also answer the attachment picker's result with given data and send text from the
 * compose box. Each test starts its own server in setUp and stops it in tearDown.
 */
package com.renrira.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrira.ssms.common.PdfViewerActivity;
import com.renrira.ssms.common.model.User;
import com.renrira.ssms.model.ChatMessage;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;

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
import java.util.TimeZone;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class CommunicationDetailActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SchoolServer server;
    private User user;

    @Before
    public void setUp() throws Exception {
        // The default zone is fixed so the day headers the activity formats do not shift with the
        // machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = TestServer.start();
        // The returned user's token is used later to read the thread from the server directly,
        // past the activity.
        user = TestServer.signIn(context, "teacher", "teach123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private CommunicationDetailActivity open(String pk) {
        // The pk travels as a string extra, and the thread opens as editable.
        Intent intent = new Intent(context, CommunicationDetailActivity.class).putExtra("communication_pk", pk)
                .putExtra("editable", true).putExtra("isCommunication", true);
        return Robolectric.buildActivity(CommunicationDetailActivity.class, intent).setup().get();
    }

    private static int count(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.messages_recycler_view)).getAdapter().getItemCount();
    }

    /** The row at a position (-1: the last), laid out. */
    private static View row(Activity a, int position) {
        // The RecyclerView is measured and laid out by hand at 720x1280 because
        // findViewHolderForAdapterPosition finds only laid-out holders.
        RecyclerView rv = a.findViewById(R.id.messages_recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        // Position -1 maps to the last row: with 5 rows it gives 4.
        return rv.findViewHolderForAdapterPosition(position < 0 ? count(a) - 1 : position).itemView;
    }

    private static String text(Activity a, int position, int id) {
        TextView view = row(a, position).findViewById(id);
        // A hidden view gives null rather than its text, so assertEquals(null, ...) checks that a
        // field is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void pick(Activity a, Intent result) {
        // The attachment menu is opened first, then pick_file starts an activity for result.
        a.findViewById(R.id.attachment_btn).performClick();
        a.findViewById(R.id.pick_file).performClick();
        // The intent the activity started is answered with RESULT_OK and the given data, as a file
        // picker would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    private static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.message_edit_view)).setText(text);
        a.findViewById(R.id.send_btn).performClick();
    }

    private static File file(Activity a, String name) throws Exception {
        File f = new File(a.getCacheDir(), name);
        // The known contents, e.g. "content of plan.pdf", let the download from the server be
        // compared byte for byte.
        Files.write(f.toPath(), ("content of " + name).getBytes());
        return f;
    }

    @Test
    public void readsThreadOldestFirstWithDayHeaders() throws Exception {
        CommunicationDetailActivity a = open("501");
        // Messages load asynchronously, so the test waits for rows before asserting.
        TestServer.waitUntil(() -> count(a) > 0);
        assertEquals("Science project", a.getSupportActionBar().getTitle());
        // 30 Nov: two messages, 1 Dec: one
        assertEquals(5, count(a));
        // Five rows are three messages and two day headers: row 0 header, rows 1–2 the 30 Nov
        // messages, row 3 header, row 4 the 1 Dec message.
        assertEquals("30 Nov 2026", text(a, 0, R.id.date));
        assertEquals("Please bring your project model on Monday.", text(a, 1, R.id.message));
        // Row 1 is the teacher's own message: no sender name shows, but a delivery status does.
        assertEquals(null, text(a, 1, R.id.sender));
        assertEquals("Sent", text(a, 1, R.id.status));
        assertEquals("Ravi Kumar", text(a, 2, R.id.sender));
        // own messages at the end, others' at the start
        assertTrue(row(a, 1).findViewById(R.id.bubble).getLeft() > row(a, 2).findViewById(R.id.bubble).getLeft());
        assertEquals("01 Dec 2026", text(a, 3, R.id.date));

        // A long press copies the message text to the clipboard, which is compared with the row's
        // shown text.
        row(a, 4).findViewById(R.id.message).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(a, 4, R.id.message), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void repliesWithTextAndFile() throws Exception {
        CommunicationDetailActivity a = open("501");
        // Waiting for all five rows makes the reply land after them.
        TestServer.waitUntil(() -> count(a) == 5);
        pick(a, new Intent().setData(Uri.fromFile(file(a, "plan.pdf"))));
        ViewGroup pending = a.findViewById(R.id.compose_attach_container);
        // Picking is handled asynchronously; one child in the compose container means the file is
        // pending.
        TestServer.waitUntil(() -> pending.getChildCount() == 1);
        synchronized (server.data) { // a file attached while the reply is on its way stays for the next one
            send(a, "Here is my plan");
            // The new row shows "Sending..." and the compose area is already cleared before the
            // reply completes.
            assertEquals("Sending...", text(a, -1, R.id.status));
            assertEquals(0, pending.getChildCount());
            pick(a, new Intent().setData(Uri.fromFile(file(a, "notes.txt"))));
            TestServer.waitUntil(() -> pending.getChildCount() == 1);
        }
        // Once the block ends, the reply completes and its row turns to "Sent".
        TestServer.waitUntil(() -> "Sent".equals(text(a, -1, R.id.status)));

        ChatMessage[] thread = ServiceLoader.createService(AppService.class)
                .communicationDetail("mobile", user.getToken(), 501).execute().body();
        assertEquals(4, thread.length);
        ChatMessage reply = thread[3];
        assertEquals("Here is my plan", reply.getMessage());
        ChatMessage.Attachment sent = reply.getAttachments()[0];
        assertEquals("plan.pdf", sent.getFileName());
        assertEquals("application/pdf", sent.getMimeType());
        // The server stored the exact bytes: reading the attachment URL gives what file() wrote.
        assertEquals("content of plan.pdf", new String(new URL(sent.getAttachment()).openStream().readAllBytes()));

        // the sent message shows the server's file, opened in the viewer
        ((ViewGroup) row(a, -1).findViewById(R.id.attachments)).getChildAt(0).performClick();
        // The attachment opens PdfViewerActivity with the server's URL as the "uri" extra, not the
        // local file.
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Uri.parse(sent.getAttachment()), viewer.getParcelableExtra("uri"));

        // An empty text still sends, because notes.txt was picked while the first reply was in
        // flight.
        send(a, "");
        TestServer.waitUntil(() -> count(a) == 8 && "Sent".equals(text(a, -1, R.id.status)));
        thread = ServiceLoader.createService(AppService.class)
                .communicationDetail("mobile", user.getToken(), 501).execute().body();
        // thread[4] is the second reply, so the file picked during the first send was kept for it.
        assertEquals("notes.txt", thread[4].getAttachments()[0].getFileName());
    }

    @Test
    public void emptyThreadAttachmentLimitAndFailedReply() throws Exception {
        // Thread 503 has no messages; the activity reports this with a toast and leaves the list
        // empty.
        CommunicationDetailActivity a = open("503");
        TestServer.waitUntil(() -> "Messages Not Found...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count(a));

        // f0 plus ten more items makes 11 Uris, one over the limit: ten are kept and the toast
        // names the limit.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(file(a, "f0.txt")));
        for (int i = 1; i <= 10; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(file(a, "f" + i + ".txt"))));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        pick(a, result);
        TestServer.waitUntil(() -> "Max 10 files can be attached.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, ((ViewGroup) a.findViewById(R.id.compose_attach_container)).getChildCount());

        // With the server stopped, the reply cannot be delivered and its row shows "Failed".
        server.stop();
        send(a, "Are you there?");
        TestServer.waitUntil(() -> "Failed".equals(text(a, -1, R.id.status)));

        // after the failed reply the compose area is empty and takes new files; one that cannot be
        // read is left out
        pick(a, new Intent().setData(Uri.fromFile(new File(a.getCacheDir(), "gone.pdf"))));
        pick(a, new Intent().setData(Uri.fromFile(file(a, "later.txt"))));
        ViewGroup pending = a.findViewById(R.id.compose_attach_container);
        // One child means the ten files from before were cleared and gone.pdf, never written,
        // added nothing.
        TestServer.waitUntil(() -> pending.getChildCount() == 1);
        assertEquals("later.txt", ((TextView) pending.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }
}
