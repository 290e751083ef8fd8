package yo.app.activity.guide;

import android.widget.Toast;

import rs.lib.locale.LocaleManager;

/**
 * Shows how to make a landscape from a photo. Its first step waits until the user has discovered
 * the gallery and camera buttons of the landscape organizer; the organizer reports that.
 */
public class PhotoTutorial extends GalleryItem {
	/**
	 * True when the user asked for the tutorial rather than being offered it.
	 */
	public boolean manual = false;
	private boolean myIsDiscovered = false;

	public PhotoTutorial(GalleryController controller) {
		super(controller);
	}

	@Override
	protected void doStart() {
		Toast.makeText(controller.getFragment().getActivity(), LocaleManager.translate("Open the landscapes to make one from your photo"), Toast.LENGTH_LONG).show();
	}

	public boolean isDiscoveryStep() {
		return !myIsDiscovered;
	}

	/**
	 * The organizer came back; once the buttons were discovered the tutorial is over.
	 */
	public void setDiscovered(boolean value) {
		myIsDiscovered = value;
		if (value) {
			finish();
		}
	}
}
