/*
 * Starts the app the way the system would, resolving each intent through the manifest and stepping
 * PermissionsActivity and LoadingActivity by hand, then checks the activation gate. A link
 * carrying an unreadable code is refused, and so is a typed code. Stored activation data leads to
 * ActivationActivity, whose ActivationService job gets a refusal that is then shown. Activation
 * names with special characters survive the request XML. permissionsGranted runs before each test
 * so the permissions screen forwards at once.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import eu.lanmetix.aal.mapi.MAPIConstants;
import eu.lanmetix.aal.mapi.MAPIManager;
import eu.lanmetix.dta.activities.ActivationActivity;
import eu.lanmetix.dta.activities.EnterCodeActivity;
import eu.lanmetix.dta.activities.LoadingActivity;
import eu.lanmetix.dta.activities.PermissionsActivity;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.services.ActivationService;

/**
 * The licence check stays in force. A code that no key made is refused; with stored activation
 * data, ActivationService asks the MAP stand-in, which refuses, and the refusal is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Before
    public void permissionsGranted() throws Exception {
        // Runs before every test. The granted permissions and the asked flag let start() find
        // PermissionsActivity forwarding straight to LoadingActivity, as it asserts.
        TestApp.standIns();
        GenericPreference.setPermissionsAsked(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Opens the app with an intent resolved through the manifest; returns the LoadingActivity it reaches. */
    private ActivityController<LoadingActivity> start(Intent intent) {
        // Resolving through the package manager checks the manifest's intent filters: the launcher
        // intent and the browsable link must both reach PermissionsActivity.
        ActivityInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        assertEquals(PermissionsActivity.class.getName(), resolved.name);
        // Making the intent explicit keeps its action, categories and data, so the link's URI
        // arrives as it would from the system.
        intent.setClassName(resolved.packageName, resolved.name);
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        Intent next = shadowOf(permissions).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        // The controller is returned rather than the activity, so a test can still pause, stop and
        // restart the loading screen.
        return Robolectric.buildActivity(LoadingActivity.class, next).setup();
    }

    private static String shownMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so it must be showing for its message to
        // count.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void codeIsRefusedAndTheServerRefusesStoredData() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://activation.example/q83vASNFZ4mrze8BI0VniQ%3D%3D"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The link's code must be refused as unparseable, with no screen started and no host id
        // stored.
        LoadingActivity loading = start(link).get();
        assertEquals(loading.getString(R.string.error_activation_key_unparseable), shownMessage());
        assertNull(shadowOf(loading).getNextStartedActivity());
        assertNull(GenericPreference.getActivationData().getHostId());

        // as ActivationChecker stores it from a valid key
        TestApp.storeActivationData();
        loading = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        Intent activation = shadowOf(loading).getNextStartedActivityForResult().intent;
        assertEquals(ActivationActivity.class.getName(), activation.getComponent().getClassName());
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class, activation).setup().get();
        // The assertion requires that opening ActivationActivity scheduled an ActivationService
        // job. Running that job carries out the exchange whose refusal is then read from the
        // dialog.
        assertTrue(TestApp.runPendingJob(ActivationService.class));
        // the stand-in answers with ActivationErrorCode UNKNOWN_COMPANY
        assertEquals(activity.getString(R.string.error_activation_error_in_process_server_response_2), shownMessage());
        assertFalse(GenericPreference.getAppActivated());
    }

    @Test
    public void typedCodeEmptyGivesToastUnreadableIsRefused() {
        ActivityController<LoadingActivity> loading =
                start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(loading.get().getString(R.string.error_activation_no_key_present), shownMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Running the main looper executes the work the click posted, after which the start of
        // EnterCodeActivity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent enterCode = shadowOf(loading.get()).getNextStartedActivityForResult().intent;
        assertEquals(EnterCodeActivity.class.getName(), enterCode.getComponent().getClassName());
        // Stopping the loading screen here and later calling restart, receiveResult and then
        // resume follows the platform, which delivers a result before the caller resumes.
        loading.pause().stop();

        EnterCodeActivity entry = Robolectric.buildActivity(EnterCodeActivity.class, enterCode).setup().get();
        // The button handler is called directly with a null view. An empty field gives a toast and
        // keeps the screen open.
        entry.activationCodeOkButtonPressed(null);
        assertEquals(entry.getString(R.string.error_no_activation_code), ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
        ((EditText) entry.findViewById(R.id.write_code)).setText("AB12-CD34");
        // Any nonempty text closes the screen with its result. This code is then refused by the
        // loading screen, after it receives the result.
        entry.activationCodeOkButtonPressed(null);
        assertTrue(entry.isFinishing());

        loading.restart();
        shadowOf(loading.get()).receiveResult(enterCode, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        loading.resume();
        assertEquals(loading.get().getString(R.string.error_activation_key_unparseable), shownMessage());
        assertFalse(GenericPreference.getAppActivated());
    }

    @Test
    public void requestNamesWithReservedCharactersParseBack() throws Exception {
        String name = "Trans #1 {100%} [A`B]";
        // The same name goes in as two arguments and is read back from attributes H and CO. The
        // standard DOM parser throws on malformed XML, so the request must also be well formed.
        String xml = new MAPIManager(MAPIConstants.Version.V1)
                .createNewActivation("34600000000", "1", "1.0.0", "comm-id", name, name, 42, "AAAA").toXML();
        Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        assertEquals(name, request.getAttribute("H"));
        assertEquals(name, request.getAttribute("CO"));
    }
}
