/*
 * Checks which viewer FileUtility.open picks for a PDF: by default the in-app PdfViewerActivity,
 * which gets the uri and title as extras, and once the stored app setting names the external
 * viewer, a plain ACTION_VIEW intent whose data is the uri.
 */
package com.renrira.ssms.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.renrira.ssms.common.PdfViewerActivity;
import com.renrira.ssms.model.AppSetting;
import com.renrira.ssms.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilityTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own freshly set-up
     * host activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Only passed through and compared; the file behind this content uri is never read.
     */
    private final Uri uri = Uri.parse("content://com.renrira.ssms.gurukulacademy.fileprovider/files/a.pdf");

    @Test
    public void pdfOpensInAppViewerUnlessAnotherViewerIsSet() {
        FileUtility.open(activity, uri, "application/pdf", "Fees");
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals(uri, inApp.getParcelableExtra("uri"));
        assertEquals("Fees", inApp.getStringExtra("title"));

        AppSetting setting = new AppSetting();
        setting.setPdf_viewer("external");
        // Storing the setting under app_setting is what switches the next open call away from the
        // in-app viewer.
        Util.store(activity, "app_setting", setting);
        FileUtility.open(activity, uri, "application/pdf", "Fees");
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(uri, external.getData());
    }
}
