/*
 * Lets the user type a redeem code in a dialog and passes the trimmed code, with redeemListener,
 * to the b_2.a_2 entry point. The outcome is reported later in a second dialog. The success
 * callback compares the returned feature references with UNLIMITED and unlocks the edition when
 * the loop leaves done true. The error callback and any other result show the unexpected-code
 * message. Both dialogs re-apply the fragment's system UI when dismissed.
 */
package yo.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.b.a.b_2;
import com.b.a.c_2;
import com.b.a.g;
import com.b.a.j;
import com.b.a.k;
import com.b.a.m;

import rs.lib.Log2;
import rs.lib.locale.LocaleManager;

import yo.app.R;
import yo.host.Host;

public class RedeemCodeHandler {
    private MainFragment activity;

    public RedeemCodeHandler(MainFragment activity) {
        this.activity = activity;
    }

    @SuppressLint("InflateParams")
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());

        LayoutInflater inflater = LayoutInflater.from(activity.getActivity());
        View layout = inflater.inflate(R.layout.redeem_code_layout, null);
        builder.setView(layout);

        final EditText input = (EditText)layout.findViewById(R.id.editText);
        input.setText("");

        builder.setPositiveButton(LocaleManager.translate("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String code = input.getText().toString().trim();
                redeemCode(code);
            }
        });
        builder.setNegativeButton(LocaleManager.translate("Cancel"), null);

        AlertDialog dialog = builder.create();
        dialog.setTitle(LocaleManager.translate("Redeem code"));
        // Re-applies the fragment's system UI after the dialog closes, as showResult also does.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.updateSystemUi();
            }
        });
        dialog.show();
    }

	/**
	 * Logs, then starts the request; the outcome arrives later through one of redeemListener's two
	 * callbacks.
	 */
	private void redeemCode(String code) {
		Log2.log("asyncRedeemCode()");
		b_2.a_2.a(code, redeemListener);
	}
	
	/**
	 * true shows the full-version message, false the unexpected-code message.
	 */
	private void showResult(boolean result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
		String message;
		if(result) {
			message = LocaleManager.translate("Full Version privilege granted.");
			message += "\n" + LocaleManager.translate("Advertising removed, no limitations.");
		} else {
			message = LocaleManager.translate("Unexpected code");
		}
		builder.setMessage(message);
		builder.setTitle("YoWindow");
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.updateSystemUi();
			}
		});
		dialog.show();
	}

	/**
	 * The code-and-result callback sets the unlocked edition state only when done is true, then
	 * reports done. The three-argument callback logs the reason and reports failure without
	 * touching the edition state.
	 */
	private c_2 redeemListener = new c_2() {
		@Override
		public void a(String code, m result) {
			Log2.log("onRedeemCodeSuccess()");
			boolean done = false;
			for(k feature: result.c()) {
				String featureRef = feature.b();
				Log2.log("featureRef=" + featureRef + ", value=" + feature.a());
				done = "UNLIMITED".equals(featureRef);
			}
			if(done) {
				Host.getInstance().getAppSettings().getEditionState().setUnlocked(true);
			}
			showResult(done);
		}
		
		@Override
		public void a(String code, j errorReason, g redeemError) {
			Log2.log("onRedeemCodeFailed(), reason=" + errorReason);

			showResult(false);
		}
	};


}
