package yo.tv;

import android.app.Activity;
import android.os.Bundle;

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
}
