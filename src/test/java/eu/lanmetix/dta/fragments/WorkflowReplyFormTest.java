/*
 * Stores an unsolicited reply macro with a text, numeric, duration, date-time and selection field,
 * one per row, and opens WorkflowReplyActivity on it. The test fills several fields with values
 * outside their limits, presses send, and reads each row's feedback text. It then checks that the
 * form stays open and that nothing was queued as a mobile-originated workflow message. A second
 * test opens the form without a macro id and expects it to close with a toast. message and
 * feedback give the expected and shown texts.
 */
package eu.lanmetix.dta.fragments;

import static eu.lanmetix.dta.MtBlocks.OPTIONAL;
import static eu.lanmetix.dta.MtBlocks.REQUIRED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.MtBlocks;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.TestApp;
import eu.lanmetix.dta.activities.WorkflowReplyActivity;
import eu.lanmetix.dta.database.MobileOriginatedDataLayer;
import eu.lanmetix.dta.views.macro.MacroDetailView;
import eu.lanmetix.dta.widgets.CustomNumberPicker;

/**
 * Each kind of reply field shows why its value is refused on the form, with the limits of its
 * definition, and a form with a refused field sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowReplyFormTest {

    /**
     * The reply macro id. It is used both in the stored definitions and in the id the form is
     * opened with, so the two must agree.
     */
    private static final int REPORT = 5;

    /**
     * Formats an app string with its limits, so the expected texts come from the same resources as
     * the form's.
     */
    private static String message(int id, Object... limits) {
        return DTAApplication.getInstance().getString(id, limits);
    }

    @Test
    public void eachFieldKindShowsItsMessageAndNothingIsSent() throws Exception {
        TestApp.activate();
        // an unsolicited reply macro with a row for each kind of field
        TestApp.storeMt(QfvCommConstants.ApplicationId.CONFIGURATION, MtBlocks.concat(
                MtBlocks.fieldDefinition(MtBlocks.reply(REPORT), 1, new byte[] {1, 0, 0, 0, 0, 1},
                        MtBlocks.textField(1, REQUIRED, 2, 10),
                        MtBlocks.numericField(2, OPTIONAL, 0, 50, 0),
                        MtBlocks.durationField(3, REQUIRED, 5400, 9000),
                        MtBlocks.dateTimeField(4, REQUIRED),
                        MtBlocks.selectionField(5, REQUIRED, 1, 2)),
                MtBlocks.textDefinition(MtBlocks.reply(REPORT), 1, 1, "Report",
                        "Signed by\t\rPallets\t\rWaiting\t\rArrived\t\rDamage\t\r", "Yes\t1\0No\t0\0",
                        new int[] {1, 11, 10, 1}, new int[] {2, 9, 3, 2}, new int[] {3, 9, 8, 3},
                        new int[] {4, 9, 16, 4}, new int[] {5, 8, 3, 5})));
        // Type RETURN and version 1 match the version passed to both stored definitions, so the
        // cache lookup and the form find this macro.
        MacroViewData.MacroViewId report = new MacroViewData.MacroViewId((short) REPORT, MacroId.Type.RETURN, (short) 1);
        TestApp.await("the reply macro", () -> DTAApplication.getInstance().getMacroModule().getMacroFromCache(report) != null);

        // setup runs the activity through create, start and resume, so the rows exist before the
        // widgets are looked up by their field ids.
        WorkflowReplyActivity form = Robolectric.buildActivity(WorkflowReplyActivity.class, new Intent()
                .putExtra(WorkflowReplyFragment.EXTRA_REPLY_MACRO_VIEW_ID, report)).setup().get();
        ((EditText) form.findViewById(1)).setText("A");
        // Field 2 allows 0 to 50. 500 is replaced by 51, still above 50, so the message must come
        // from the edited text and not from the earlier value.
        EditText pallets = form.findViewById(2);
        pallets.setText("500");
        // typed over the whole of a full field
        pallets.getText().replace(0, 3, "51");
        // a duration is picked in its dialog: 30 min
        form.findViewById(3).performClick();
        // The click on field 3 opened this dialog. 30 min is 1800 s, below the 5400 s minimum.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((CustomNumberPicker) picker.findViewById(R.id.npHours)).setValue(0);
        ((CustomNumberPicker) picker.findViewById(R.id.npMinutes)).setValue(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sending validates every row. Any refused row must keep the form open and send nothing.
        form.findViewById(R.id.workflow_reply_send).performClick();
        MacroDetailView rows = form.findViewById(R.id.workflow_details);
        // Row 0 holds 1 character where 2 to 10 are needed, and row 1 holds 51 against 0.0 to
        // 50.0. Row 2's limits of 5400 s and 9000 s are 1 h 30 and 2 h 30, the last two values of
        // each triple. Row 3's required date-time was left empty, and the selection row shows no
        // message.
        String[] expected = {
                message(R.string.text_must_have_length_between_x_and_y, 2, 10),
                message(R.string.number_must_be_between_x_and_y, "0.0", "50.0"),
                message(R.string.duration_must_be_between_x_and_y, "0", "1", "30", "0", "2", "30"),
                message(R.string.required_field),
                ""};
        // The first row's text may appear only after posted work runs, so the test waits for it
        // before checking all rows.
        TestApp.await("the messages", () -> feedback(rows, 0).equals(expected[0]));
        for (int row = 0; row < expected.length; row++) {
            assertEquals(expected[row], feedback(rows, row));
        }
        assertFalse(form.isFinishing());
        assertTrue(MobileOriginatedDataLayer.getInstance().readAllMobileOriginatedForApplication(
                QfvCommConstants.ApplicationId.WORKFLOW.toInt()).isEmpty());
    }

    @Test
    public void aFormWithoutItsReplyMacroClosesWithANotice() {
        TestApp.activate();
        WorkflowReplyActivity form = Robolectric.buildActivity(WorkflowReplyActivity.class, new Intent()).setup().get();
        assertTrue(form.isFinishing());
        assertEquals(message(R.string.macro_definition_not_found), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Treats child index as row index, so it depends on the detail view adding rows in field
     * order.
     */
    private static String feedback(MacroDetailView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.tv_feedback)).getText().toString();
    }
}
