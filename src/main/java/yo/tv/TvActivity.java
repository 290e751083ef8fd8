package yo.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import yo.app.hud.HudControls;

/**
 * The TV launcher entry (LEANBACK_LAUNCHER). It hosts TvFragment.
 */
public class TvActivity extends Activity {
	public static final String FRAGMENT_TAG = "tv";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new TvFragment(), FRAGMENT_TAG).commit();
		}
	}

	/**
	 * The remote's arrows, centre and ENTER go to the TV screen; other keys (BACK) stay the
	 * activity's.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		TvFragment fragment = (TvFragment)getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment == null || !HudControls.isRemoteKey(keyCode)) {
			return super.onKeyDown(keyCode, event);
		}
		fragment.handleKey(keyCode);
		return true;
	}
}
