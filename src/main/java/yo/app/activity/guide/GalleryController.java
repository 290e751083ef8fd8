package yo.app.activity.guide;

import yo.app.activity.MainFragment;

/**
 * Runs the app's guides, one at a time.
 */
public class GalleryController {
	private MainFragment fragment;
	private GalleryItem myCurrentItem;

	public GalleryController(MainFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Called once the app is shown. No guide starts by itself; the photo tutorial runs when the
	 * user asks for it (MainFragment.togglePhotoTutorial).
	 */
	public void start() {
	}

	/**
	 * Cancels the running guide, if any, and starts the given one.
	 */
	public void startItem(GalleryItem item) {
		if (myCurrentItem != null) {
			myCurrentItem.cancel();
		}
		myCurrentItem = item;
		item.start();
	}

	public GalleryItem getCurrentItem() {
		return myCurrentItem;
	}

	public MainFragment getFragment() {
		return fragment;
	}

	void onItemFinished(GalleryItem item) {
		if (myCurrentItem == item) {
			myCurrentItem = null;
		}
	}

	public void dispose() {
		if (myCurrentItem != null) {
			myCurrentItem.cancel();
		}
		fragment = null;
	}
}
