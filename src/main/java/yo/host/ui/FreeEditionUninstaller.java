/*
 * Shows a non-cancellable dialog asking the user to remove the free edition when host settings
 * report it installed next to this one; its only button opens the system uninstall screen for that
 * package and finishes the calling activity.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import rs.lib.locale.LocaleManager;
import yo.host.storage.HostSettings;

public class FreeEditionUninstaller {

	public static void showUninstallFreeDialog(final Activity activity) {
		// Returns without a dialog when the free edition is absent, so callers can invoke this
		// unconditionally.
		if (!HostSettings.isFreeEditionInstalled()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final String title = LocaleManager.translate("Uninstall \"YoWindow Free\"");
		builder.setMessage(LocaleManager.translate("You have both Full and Free editions of YoWindow installed.") + "\n" + LocaleManager.translate("Please, uninstall YoWindow Free, to avoid the confusion."))
				.setCancelable(false)
				.setTitle(title)
				.setPositiveButton(LocaleManager.translate("Uninstall \"YoWindow Free\""), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // ACTION_DELETE with a "package:" URI opens the system uninstall
                        // confirmation; whether to remove the package is still up to the user.
                        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null));
                        activity.startActivity(intent);
						// The calling activity is finished as soon as the uninstall screen starts,
						// whether or not the user goes on to confirm.
						activity.finish();
                    }
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
