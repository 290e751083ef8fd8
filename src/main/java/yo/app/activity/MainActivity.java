package yo.app.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;

/**
 * The launcher activity. It hosts MainFragment and forwards new intents (the "open" action among
 * them; the activity is single top), window focus, back presses and the post-resume to it.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Dispatched on every activity callback the fragment's controller wants to hear about
	 * (user interaction); MainFragment passes it to MainController.handleActivityEvent.
	 */
	public ChangeNotifier onActivityEvent = new ChangeNotifier();
	/**
	 * Dispatches an OrientationEvent on each configuration change.
	 */
	public ChangeNotifier onConfigurationChange = new ChangeNotifier();

	private static final String FRAGMENT_TAG = "main";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new MainFragment(), FRAGMENT_TAG).commit();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		BaseFragment fragment = getMainFragment();
		if (fragment != null) {
			fragment.onNewIntent(intent);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		BaseFragment fragment = getMainFragment();
		if (fragment != null) {
			fragment.onAppResumed();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		BaseFragment fragment = getMainFragment();
		if (fragment != null) {
			fragment.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public void onBackPressed() {
		BaseFragment fragment = getMainFragment();
		if (fragment != null && fragment.handleBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		onActivityEvent.dispatch(new Event("userInteraction"));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onConfigurationChange.dispatch(new OrientationEvent(newConfig));
	}

	private BaseFragment getMainFragment() {
		FragmentManager fm = getFragmentManager();
		return (BaseFragment)fm.findFragmentByTag(FRAGMENT_TAG);
	}
}
