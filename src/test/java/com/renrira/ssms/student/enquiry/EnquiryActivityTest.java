/*
 * Robolectric tests of the enquiry form as a signed-in student, built fresh for each test after a
 * local server starts. Typing in the station field fills its dropdown from the server; picking a
 * row is expected to fill the pin code, state and city. Submitting stores the enquiry in the
 * server's data, shows a toast and finishes the screen. A malformed contact number shows an error
 * and blocks the submit, while a blank one is allowed and left out of the stored enquiry. Helpers
 * type into input layouts, press submit, pick dropdown rows and read the stored enquiries.
 */
package com.renrira.ssms.student.enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrira.ssms.R;
import com.renrira.ssms.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class EnquiryActivityTest {

    private SchoolServer server;
    /**
     * Kept so a test can recreate the activity, after which the activity field must be read from
     * it again.
     */
    private ActivityController<EnquiryActivity> controller;
    private EnquiryActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.signIn(RuntimeEnvironment.getApplication(), "student", "learn123");
        // The form is built only after sign-in, so any request it makes carries the student's
        // session.
        controller = Robolectric.buildActivity(EnquiryActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void enquiryWithPickedStationIsStoredOnServer() throws Exception {
        type(R.id.contact_input_layout, "9876543210");
        type(R.id.father_contact_input_layout, "9123456780");
        type(R.id.email_input_layout, "parent@example.org");
        AutoCompleteTextView station = activity.findViewById(R.id.station_input_view);
        station.setText("bang");
        // Typing bang is expected to produce two suggestions, with Bangalore Cantonment at index
        // 1.
        TestServer.waitUntil(() -> station.getAdapter() != null && station.getAdapter().getCount() == 2);
        assertEquals("Bangalore Cantonment", station.getAdapter().getItem(1).toString());
        pick(station, 1);
        assertEquals("Bangalore Cantonment", station.getText().toString());
        assertEquals("560046", ((TextInputLayout) activity.findViewById(R.id.pin_code_input_layout))
                .getEditText().getText().toString());
        assertEquals("Karnataka", ((TextView) activity.findViewById(R.id.state_view)).getText().toString());
        // The state and city row is expected to appear once a station has been picked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.state_city_layout).getVisibility());

        submit();
        TestServer.waitUntil(() -> activity.isFinishing());
        assertEquals("Enquiry submitted", ShadowToast.getTextOfLatestToast());
        JsonObject stored = enquiries().get(0).getAsJsonObject();
        assertEquals("Bangalore Cantonment", stored.getAsJsonObject("station").get("station").getAsString());
        assertEquals("560046", stored.get("pin_code").getAsString());
        assertEquals("Karnataka", stored.get("state").getAsString());
        // The stored city comes from the picked station, although this test never reads the city
        // on screen.
        assertEquals("Bengaluru", stored.get("city").getAsString());
        assertEquals("9876543210", stored.get("contact").getAsString());
        assertEquals("9123456780", stored.get("father_contact").getAsString());
        assertEquals("parent@example.org", stored.get("email").getAsString());
    }

    @Test
    public void stationPickedFromTheNarrowedListIsTheOneStored() throws Exception {
        synchronized (server.data) {
            // Kalupur is put first, so an index taken from the full station list instead of the
            // narrowed one would point at Kalupur and give its pin code rather than Pune's.
            JsonArray stations = new JsonArray();
            stations.add(JsonParser.parseString("{station: 'Kalupur', pincode: '380002', state: 'Gujarat', city: 'Ahmedabad'}"));
            stations.addAll(server.data.getAsJsonArray("stations"));
            server.data.add("stations", stations);
        }
        AutoCompleteTextView station = activity.findViewById(R.id.station_input_view);
        station.setText("p");
        // Typing p is expected to give two matches before the text is narrowed.
        TestServer.waitUntil(() -> station.getAdapter() != null && station.getAdapter().getCount() == 2);
        // Holding the data lock while typing and picking keeps any server route that locks data
        // from answering pu in the meantime, so the pick sees only the locally narrowed list.
        synchronized (server.data) { // the list narrows to "Pune Junction" before the server answers "pu"
            station.setText("pu");
            TestServer.waitUntil(() -> station.getAdapter().getCount() == 1);
            pick(station, 0);
        }
        assertEquals("411001", ((TextInputLayout) activity.findViewById(R.id.pin_code_input_layout))
                .getEditText().getText().toString());
        assertEquals("Pune", ((TextView) activity.findViewById(R.id.city_view)).getText().toString());
    }

    @Test
    public void invalidNumberBlocksSubmitBlankOneIsAllowed() throws Exception {
        // Recreating discards the old activity, so the field is refreshed before views are looked
        // up.
        controller.recreate(); // the step is rebuilt with the screen, as after a rotation
        activity = controller.get();
        TextInputLayout contact = activity.findViewById(R.id.contact_input_layout);
        TextInputLayout father = activity.findViewById(R.id.father_contact_input_layout);
        contact.getEditText().requestFocus();
        type(R.id.contact_input_layout, "12345");
        // Moving focus to the father's field is what makes the contact field show its error for
        // the five-digit number.
        father.getEditText().requestFocus();
        assertEquals("number is not valid", String.valueOf(contact.getError()));
        submit();
        // The sleep gives any request started by submit time to reach the server, and idling
        // delivers any reply, before checking that nothing finished and nothing was stored.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, enquiries().size());

        // Clearing the number removes the error; a blank contact is accepted and is expected to be
        // left out of the stored enquiry.
        type(R.id.contact_input_layout, "");
        assertNull(contact.getError());
        type(R.id.father_contact_input_layout, "9123456780");
        submit();
        TestServer.waitUntil(() -> activity.isFinishing());
        JsonObject stored = enquiries().get(0).getAsJsonObject();
        assertFalse(stored.has("contact"));
        assertEquals("9123456780", stored.get("father_contact").getAsString());
    }

    /** Opens the station dropdown and taps the row at this position. */
    private static void pick(AutoCompleteTextView station, int position) {
        // Idling after showing the dropdown lets its list lay out child rows, which are then
        // fetched by position.
        station.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // AutoCompleteTextView's popup is private, so it is read through its field name mPopup to
        // reach the popup's ListView.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(station, "mPopup")).getListView();
        // The position is passed as both the position and the item id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private void type(int layout, String value) {
        ((TextInputLayout) activity.findViewById(layout)).getEditText().setText(value);
    }

    private void submit() {
        activity.findViewById(R.id.enquiry_submit_button).performClick();
    }

    private JsonArray enquiries() {
        // Read under the same lock the server's routes use when writing data.
        synchronized (server.data) {
            return server.data.getAsJsonArray("enquiries");
        }
    }
}
