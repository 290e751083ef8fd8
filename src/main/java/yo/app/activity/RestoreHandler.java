/*
 * Restores earlier privileges. On Android M and later, restore first checks that GET_ACCOUNTS is
 * granted and reports failure at once if it is not; otherwise it starts the b_2.a_2 restore call
 * with restoreListener. The list callback unlocks the edition when its UNLIMITED check ends true.
 * Every path ends in showResult, whose dialog re-applies the fragment's system UI on dismiss.
 */
package yo.app.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.b.a.b_2;
import com.b.a.d_2;
import com.b.a.j;
import com.b.a.k;

import java.util.List;

import rs.lib.Log2;
import rs.lib.locale.LocaleManager;

import yo.host.Host;

public class RestoreHandler {

	public RestoreHandler(MainFragment host) {
		this.host = host;
	}

	public void restore() {
		// Below M, permissions are granted at install time, so the runtime check is skipped there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && host.getMainActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			Log2.log("No permission for GET_ACCOUNTS granted");
			showResult(false);
		} else {
			b_2.a_2.a(restoreListener);
		}
	}

	private d_2 restoreListener = new d_2() {
		@Override
		public void a(List<k> featureList) {
			Log2.log("BatchRestoreListener.onRestoreSucceed()");
			// An empty feature list means there is nothing to restore and reports failure without
			// touching the edition state.
			if(!featureList.isEmpty()) {
				boolean isRemoved = false;
				for(k feature: featureList) {
					String featureRef = feature.b();
					Log2.log("featureRef=" + featureRef + ", value=" + feature.a());
					isRemoved = "UNLIMITED".equals(featureRef);
				}
				if(isRemoved) {
					Host.getInstance().getAppSettings().getEditionState().setUnlocked(true);
				}
				showResult(isRemoved);
			} else {
				Log2.log("Features are empty");
				showResult(false);
			}
		}

		@Override
		public void a(j errorReason) {
			Log2.log("onRestoreFailed()");
			showResult(false);
		}
	};

	private void showResult(boolean result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
		String message;
		if(result) {
			message = LocaleManager.translate("Full Version privilege granted.");
			message += "\n" + LocaleManager.translate("Advertising removed, no limitations.");
		} else {
			// Every false result shows this message: a missing permission, an empty list, a failed
			// check or the error callback.
			message = LocaleManager.translate("No privileges available");
		}
		builder.setMessage(message);
		builder.setTitle("YoWindow");
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				host.updateSystemUi();
			}
		});
		dialog.show();
	}

	private MainFragment host;
}
