/*
 * Checks that a package-replaced broadcast aimed at this app empties both stored session
 * credential preferences.
 */
package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.lanmetix.dta.preference.GenericPreference;

/** After an upgrade the session credentials are reset. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeReceiverTest {

    @Test
    public void packageReplacedResetsTheSessionCredentials() {
        TestApp.activate();
        GenericPreference.setMapConnectionSecurityItemOne("session key");
        GenericPreference.setMapConnectionSecurityItemTwo("session secret");

        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's own receivers, as the system does for this
        // action.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // The broadcast is handled on the main looper, so the test idles it before it reads the
        // preferences back.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", GenericPreference.getMapConnectionSecurityItemOne());
        assertEquals("", GenericPreference.getMapConnectionSecurityItemTwo());
    }
}
