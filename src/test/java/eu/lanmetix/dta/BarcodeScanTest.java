/*
 * Checks the reply form's barcode button by driving a scan by hand. The button must start the
 * scanner for a result, and the test answers that request itself with a made-up read. The field
 * that had focus before the click gets the value. `openForm` first gives the device a camera and
 * grants the camera permission, then opens the reply form. `scanInto` then runs one full focus,
 * click, answer and looper-drain round on a given field.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.journeyapps.barcodescanner.CaptureActivity;

import eu.lanmetix.dta.activities.WorkflowReplyActivity;

/** The barcode button scans into the focused text or numeric field of a reply form. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    /**
     * Sets the camera feature and grants the permission before the form is opened, so the form is
     * built on a device that reports both.
     */
    private static WorkflowReplyActivity openForm() {
        // a device with a camera, which the driver let the app use
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return AttachmentsTest.openReplyForm();
    }

    // the field is focused and scanned: the scanner answers with what it read
    private static EditText scanInto(WorkflowReplyActivity form, int field, String read) {
        EditText text = form.findViewById(field);
        text.requestFocus();
        form.findViewById(R.id.barcode_scan_button).performClick();
        // The click must have started an activity for result, and this request is the one the fake
        // answer is delivered to.
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The extras use the keys the scanner library puts in its result, so the form parses this
        // Intent as a real scan.
        shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", read).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        // Runs the work the result posted to the main thread, so the field holds its final text
        // when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    @Test
    public void scannedTextFillsTheFocusedField() {
        WorkflowReplyActivity form = openForm();
        assertEquals("SEAL-4711", scanInto(form, 1, "SEAL-4711").getText().toString());
    }

    @Test
    public void aNumericFieldTakesOnlyANumberAndARefusedScanIsShown() {
        WorkflowReplyActivity form = openForm();
        assertEquals("12", scanInto(form, 2, "12").getText().toString());

        // A second, non-numeric read into the same numeric field leaves the earlier "12" in place
        // and raises the scan error dialog instead.
        assertEquals("12", scanInto(form, 2, "SEAL-4711").getText().toString());
        assertEquals(form.getString(R.string.error_scanning_barcode_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
