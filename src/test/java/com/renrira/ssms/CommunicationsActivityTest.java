/*
 * Follows a student from the main menu's Communications row into CommunicationsActivity against a
 * test server. It checks the listed subjects and the extras used to open a thread and to compose.
 * Then it creates a thread through the service and checks that the thread appears after the
 * activity pauses and resumes. The server is started inside the test and stopped in tearDown. The
 * subject helper reads a row's item view, which is itself a TextView.
 */
package com.renrira.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrira.ssms.common.model.User;
import com.renrira.ssms.service.AppService;
import com.renrira.ssms.service.ServiceLoader;
import com.renrira.ssms.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class CommunicationsActivityTest {

    private SchoolServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private static String subject(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    @Test
    public void quickMenuListsThreadsOpensOneComposesAndListsTheNewThreadOnReturn() throws Exception {
        server = TestServer.start();
        User user = TestServer.signIn(RuntimeEnvironment.getApplication(), "student", "learn123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent the menu row starts is reused to build CommunicationsActivity, so the
        // activity gets the same extras.
        MainActivityTest.row(main, "Communications").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CommunicationsActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<CommunicationsActivity> controller =
                Robolectric.buildActivity(CommunicationsActivity.class, started).setup();
        CommunicationsActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.communications_rv);
        // The adapter is checked first because the list is filled only after the threads load;
        // three threads are expected.
        TestServer.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
        assertEquals("Science project", subject(list, 0));
        assertEquals("No messages yet", subject(list, 2));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommunicationDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The thread pk travels as a string.
        assertEquals("502", detail.getStringExtra("communication_pk"));
        // The default true makes this pass only when the extra is really set to false.
        assertFalse(detail.getBooleanExtra("isCommunication", true));
        assertTrue(detail.getBooleanExtra("editable", false));

        activity.findViewById(R.id.compose_button).performClick();
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeCommunicationActivity.class.getName(), compose.getComponent().getClassName());
        assertTrue(compose.getBooleanExtra("canSendAttachment", false));

        // The thread is created straight through the service, bypassing
        // ComposeCommunicationActivity: commData is a plain-text JSON part, and no files are sent.
        ServiceLoader.createService(AppService.class).composeCommunication("mobile", user.getToken(),
                Collections.singletonMap("commData", Util.createPartFromString(
                        "{\"subject\":\"Leave request\",\"message\":\"Away on Friday\",\"communication_type_pk\":1}")),
                Collections.emptyList()).execute();
        // Pausing and resuming makes the activity list the threads again, and the new one appears
        // last at position 3.
        controller.pause().resume();
        TestServer.waitUntil(() -> list.getChildCount() == 4);
        assertEquals("Leave request", subject(list, 3));
    }
}
