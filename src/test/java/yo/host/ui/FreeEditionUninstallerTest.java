/*
 * Checks that the offer to uninstall the free edition shows a dialog only once package yo.app.free
 * is installed, and that confirming it starts a delete request for that package and finishes the
 * activity.
 */
package yo.host.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class FreeEditionUninstallerTest {

    @Test
    public void asksToRemoveAnInstalledFreeEdition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FreeEditionUninstaller.showUninstallFreeDialog(activity);
        // Without the free package installed, no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PackageInfo free = new PackageInfo();
        free.packageName = "yo.app.free";
        shadowOf(activity.getPackageManager()).installPackage(free);
        FreeEditionUninstaller.showUninstallFreeDialog(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs main-looper work queued by the click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        // ACTION_DELETE takes the target as a "package:" URI followed by the package name.
        assertEquals("package:yo.app.free", intent.getDataString());
        assertTrue(activity.isFinishing());
    }
}
