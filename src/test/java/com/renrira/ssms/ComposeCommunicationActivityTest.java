/*
 * Drives the compose-message screen against the in-process school server that TestServer starts,
 * after signing in as a teacher or a student. Each test opens the screen with open(), sets the
 * spinners with select(), goes through the contact book with pickInContactBook(), and posts with
 * send(), which reads the new thread straight out of the server's data. The server is seeded with
 * three threads. A successful send therefore shows up as a fourth entry, and a refused one leaves
 * the count at three. Results from child screens are handed back by hand through Robolectric's
 * receiveResult.
 */
package com.renrira.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class ComposeCommunicationActivityTest {

    /**
     * The Robolectric application that the built activities run in, so the sign-in state stored
     * through it is what each screen reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        // Set as a JVM-wide system property before every test, so it is already in place when the
        // activity and its spinners are built.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void staffPicksRecipientsInContactBookAndSends() throws Exception {
        TestServer.signIn(context, "teacher", "teach123");
        ComposeCommunicationActivity compose = open();
        // A staff sign-in shows the recipient row; the student test below expects it hidden.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.receipient_layout).getVisibility());

        CheckBox ravi = pickInContactBook(compose, "Ravi Kumar");
        assertFalse(ravi.isChecked());
        ravi.performClick();
        // The box's context is the contact book activity built inside pickInContactBook, so its
        // Done button is the one that returns the picks.
        ContactBookCommunicationActivity book = (ContactBookCommunicationActivity) ravi.getContext();
        book.findViewById(R.id.done_btn).performClick();
        assertTrue(book.isFinishing());
        ShadowActivity shadowBook = shadowOf(book);
        assertEquals(201, shadowBook.getResultCode());
        // Hands the book's result back under lastRequest, the intent the compose screen itself
        // started, so the compose screen takes it as the answer to its own contact-book request.
        shadowOf(compose).receiveResult(lastRequest, 201, shadowBook.getResultIntent());
        assertEquals("Ravi Kumar", ((TextView) compose.findViewById(R.id.contact_list)).getText().toString());
        // Opening the book a second time must show Ravi already ticked, so the earlier pick
        // survives the round trip.
        assertTrue(pickInContactBook(compose, "Ravi Kumar").isChecked());

        // A real, readable file in the app's files folder; gone.pdf in the loop below is never
        // written.
        File file = new File(context.getFilesDir(), "notes.txt");
        Files.write(file.toPath(), "bring the model".getBytes());
        // a picked file that cannot be read is left out
        for (File picked : new File[]{new File(context.getFilesDir(), "gone.pdf"), file}) {
            // Each pass taps the picker, takes the intent it started, and answers RESULT_OK with
            // the file's URI.
            compose.findViewById(R.id.pick_file).performClick();
            Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
            shadowOf(compose).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        // Only notes.txt can be read, so two picks must settle at one attachment; polling lets
        // work posted to the main looper finish first.
        TestServer.waitUntil(() -> compose.attachments.size() == 1);

        JsonObject thread = send(compose, "Project", "Bring your model");
        assertEquals("Project", thread.get("subject").getAsString());
        // The sender's pk 1 comes first, then the picked recipient.
        assertEquals("[1,2]", thread.get("members").toString());
        JsonObject message = thread.getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("Bring your model", message.get("message").getAsString());
        assertEquals(1, message.get("sender_pk").getAsLong());
        assertEquals("notes.txt", message.getAsJsonArray("attachments").get(0).getAsJsonObject().get("fileName").getAsString());
        assertTrue(compose.isFinishing());
        // The confirmation must appear as text somewhere in the compose window's view tree, found
        // by the recursive hasText.
        assertTrue(hasText(compose.getWindow().getDecorView(), "Sent to the server"));
    }

    @Test
    public void studentSendsTypeAndSubjectToTheSchool() throws Exception {
        TestServer.signIn(context, "student", "learn123");
        ComposeCommunicationActivity compose = open();
        // For a student, both the recipient row and the subject row start hidden.
        assertEquals(View.GONE, compose.findViewById(R.id.receipient_layout).getVisibility());
        assertEquals(View.GONE, compose.findViewById(R.id.subjects_layout).getVisibility());
        select(compose, R.id.communication_type, 1);
        // Choosing the type at position 1 is what reveals the subject row.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.subjects_layout).getVisibility());
        select(compose, R.id.subject, 1);

        JsonObject thread = send(compose, "Fractions", "Please explain");
        // With the seeded lists, type position 1 maps to communication_type_pk 2 and subject
        // position 1 maps to subject_pk 102.
        assertEquals(2, thread.get("communication_type_pk").getAsLong());
        assertEquals(102, thread.get("subject_pk").getAsLong());
        // Here the signed-in student's pk 2 leads, followed by 1.
        assertEquals("[2,1]", thread.get("members").toString());
    }

    @Test
    public void emptyRequiredFieldsSendNothing() throws Exception {
        TestServer.signIn(context, "teacher", "teach123");
        ComposeCommunicationActivity compose = open();
        // Tapping Send with everything empty flags all three required fields at once.
        compose.findViewById(R.id.send_btn).performClick();
        String required = compose.getString(R.string.error_field_required);
        for (int id : new int[]{R.id.contact_list, R.id.short_description, R.id.message}) {
            assertEquals(required, String.valueOf(((TextView) compose.findViewById(id)).getError()));
        }
        ((EditText) compose.findViewById(R.id.short_description)).setText("Only a subject");
        compose.findViewById(R.id.send_btn).performClick();
        // Once the subject is filled, its error is cleared, while the recipient and the message
        // stay empty.
        assertNull(((TextView) compose.findViewById(R.id.short_description)).getError());
        // Runs any posted work, so that a send, had one been started, would show in the count.
        shadowOf(compose.getMainLooper()).idle();
        // Three is the seeded thread count, so nothing was stored and the screen stays open.
        assertEquals(3, server.data.getAsJsonArray("threads").size());
        assertFalse(compose.isFinishing());
    }

    @Test
    public void subjectPkLeftOutWhenNoSubjectIsChosen() throws Exception {
        TestServer.signIn(context, "student", "learn123");
        ComposeCommunicationActivity compose = open();
        select(compose, R.id.communication_type, 1);
        select(compose, R.id.subject, 2);
        // Switching back to type 0 hides the subject row, and the subject picked at position 2
        // must then be dropped rather than sent.
        select(compose, R.id.communication_type, 0);
        assertEquals(View.GONE, compose.findViewById(R.id.subjects_layout).getVisibility());
        JsonObject thread = send(compose, "Leave", "Absent tomorrow");
        assertEquals(1, thread.get("communication_type_pk").getAsLong());
        // The key is left out entirely, not sent as null or zero.
        assertFalse(thread.has("subject_pk"));
    }

    /**
     * Intent of the most recent contact-book request; pickInContactBook sets it, and it is the key
     * used when the book's result is delivered.
     */
    private Intent lastRequest;

    /**
     * Builds and fully sets up the screen, then waits until the type spinner has an adapter
     * settled on position 0, since the types come from the server.
     */
    private ComposeCommunicationActivity open() throws Exception {
        Intent intent = new Intent(context, ComposeCommunicationActivity.class).putExtra("canSendAttachment", true);
        ComposeCommunicationActivity compose = Robolectric.buildActivity(ComposeCommunicationActivity.class, intent).setup().get();
        Spinner types = compose.findViewById(R.id.communication_type);
        TestServer.waitUntil(() -> types.getAdapter() != null && types.getSelectedItemPosition() == 0);
        return compose;
    }

    /** Opens the contact book as the compose screen asks; answers the named box. */
    private CheckBox pickInContactBook(ComposeCommunicationActivity compose, String name) throws Exception {
        // Taps the contact icon and keeps the started request in lastRequest, so that a later
        // receiveResult can be matched to it.
        compose.findViewById(R.id.contact_icon).performClick();
        lastRequest = shadowOf(compose).getNextStartedActivityForResult().intent;
        ContactBookCommunicationActivity book = Robolectric.buildActivity(ContactBookCommunicationActivity.class, lastRequest).setup().get();
        LinearLayout list = book.findViewById(R.id.contacts_container);
        // The contacts are added after setup, so the list is polled until it has children.
        TestServer.waitUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Only CheckBox children whose label equals the name count; other child views are
            // skipped.
            if (v instanceof CheckBox && name.equals(((CheckBox) v).getText().toString())) return (CheckBox) v;
        }
        // Fails the test when no box carries the name.
        throw new AssertionError(name + " not listed");
    }

    private void select(ComposeCommunicationActivity compose, int spinnerId, int position) throws Exception {
        Spinner spinner = compose.findViewById(spinnerId);
        // The selection is set and polled until the spinner reports it. The looper is then idled,
        // so its effects, such as showing or hiding the subject row, have run before the caller
        // asserts.
        spinner.setSelection(position);
        TestServer.waitUntil(() -> spinner.getSelectedItemPosition() == position);
        shadowOf(compose.getMainLooper()).idle();
    }

    /** Fills the texts, taps Send and answers the thread the server stored. */
    private JsonObject send(ComposeCommunicationActivity compose, String subject, String message) throws Exception {
        ((EditText) compose.findViewById(R.id.short_description)).setText(subject);
        ((EditText) compose.findViewById(R.id.message)).setText(message);
        compose.findViewById(R.id.send_btn).performClick();
        JsonArray threads = server.data.getAsJsonArray("threads");
        // Three seeded threads plus this one make four. The screen must also be finishing, so a
        // send that was stored but left the screen open still times out.
        TestServer.waitUntil(() -> threads.size() == 4 && compose.isFinishing());
        // Index 3 is the thread just added, behind the three seeded ones.
        return threads.get(3).getAsJsonObject();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
