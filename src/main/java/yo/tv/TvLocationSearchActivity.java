package yo.tv;

import android.app.Activity;
import android.os.Bundle;

import yo.app.R;

/**
 * Hosts TvLocationSearchFragment in main_dock, where the location load replaces it. Extras:
 * extraLocationServerUrl, extraLanguage; an OK result carries extraLocationId and extraName.
 */
public class TvLocationSearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_location_search);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.main_dock, new TvLocationSearchFragment()).commit();
		}
	}
}
