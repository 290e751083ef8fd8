package yo.app.activity;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;

/**
 * The fragment MainActivity hosts. The activity forwards new intents, window focus, back presses
 * and its post-resume to it.
 */
public abstract class BaseFragment extends Fragment {
	/**
	 * The view returned by onCreateView.
	 */
	protected View rootView;
	/**
	 * Set at the start of onDestroy; runnables queued on other threads check it.
	 */
	protected boolean destroyed = false;
	/**
	 * True between onPause and the next onResume.
	 */
	protected boolean paused = false;

	public boolean isDisposing() {
		return destroyed;
	}

	public void onNewIntent(Intent intent) {
	}

	/**
	 * Called from MainActivity.onPostResume, once the activity and its fragments are resumed.
	 */
	public void onAppResumed() {
	}

	/**
	 * Returns true when the fragment consumed the back press.
	 */
	public boolean handleBackPressed() {
		return false;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public MainActivity getMainActivity() {
		return (MainActivity)getActivity();
	}
}
