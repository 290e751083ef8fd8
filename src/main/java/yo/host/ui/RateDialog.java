/*
 * Shows a rating prompt built from five_star_dialog_layout in one of two modes chosen by the
 * static useRatingBar flag: a single rate button, or a star bar. The button path and a high star
 * rating both mark the app rated and open the store page through the owning MainFragment, while a
 * low star rating sends a support report instead; both modes send a voteOffer analytics event. The
 * dialog is recorded as shown as soon as it appears.
 */
package yo.host.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.locale.LocaleManager;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.storage.HostSettings;

public class RateDialog implements android.content.DialogInterface.OnClickListener {
	private final MainFragment fragment;
	/**
	 * Used only in button mode: marks the app rated, opens the store page and records a vote.
	 */
	private View.OnClickListener rateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HostSettings.markRated();
			fragment.openStorePageUrl();
			sendVoteEvent(true);
		}
	};
	/**
	 * Minimum star value, compared as a float, that counts as positive.
	 */
	private int minPositiveRating = 4;
	private AlertDialog dialog;
	/**
	 * Shared by all instances: false shows the rate button and hides the star bar, true does the
	 * reverse.
	 */
	public static boolean useRatingBar = false;

	public RateDialog(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void onClose() {

	}
	
	public void show(boolean isManuallyInvoked) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(getActivity()); 

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.five_star_dialog_layout, null);
		Button rateButton = (Button)view.findViewById(R.id.rate_button);
		if (!useRatingBar) {
			rateButton.setText(LocaleManager.translate("Rate YoWindow"));
			rateButton.setOnClickListener(rateClickListener);
		} else {
			rateButton.setVisibility(View.GONE);
		}
		RatingBar ratingBar = (RatingBar)view.findViewById(R.id.ratingBar);
		if (useRatingBar) {
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					sendVoteEvent(true);
					// Example: 4.0 stars opens the store page, while 3.5 sends a support report.
					if (rating >= minPositiveRating) {
						HostSettings.markRated();
						fragment.openStorePageUrl();
					} else {
						fragment.sendSupportReport();
					}
					HostSettings.setRateDialogShown(true);
					// The listener closes the dialog through the field, which show() assigns
					// before the user can touch the bar.
					dialog.dismiss();
				}
			});
			ratingBar.setVisibility(View.VISIBLE);
		}
		else {
			ratingBar.setVisibility(View.GONE);
		}

		String thanks = LocaleManager.translate("Thank you!") + " :-)";
		TextView textView = (TextView)view.findViewById(R.id.text_thanks);
		textView.setText(thanks);
		
		builder.setView(view);
		
		dialog = builder.create();
		dialog.show();
		// Marked shown right away, whether or not the user goes on to rate.
		HostSettings.setRateDialogShown(true);
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Hides, rather than dismisses, the dialog most recently created by show().
		this.dialog.hide();
	}


	private void sendVoteEvent(boolean vote) {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action")
			.setAction("voteOffer")
			.setLabel(vote ? "yes" : "no")
			.build());
	}

	private MainActivity getActivity() {
		return this.fragment.getMainActivity();
	}
}
