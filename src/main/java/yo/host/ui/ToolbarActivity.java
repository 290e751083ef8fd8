/*
 * Base activity that lazily installs the layout's toolbar as its support action bar, plus a static
 * helper that performs Up navigation from any activity. navigateUp prefers the parent declared for
 * the activity, then a given fallback class, and otherwise behaves like back.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import yo.app.R;

public class ToolbarActivity extends AppCompatActivity {
	private Toolbar toolbar;

	protected Toolbar getToolbar() {
		// The content view must already contain toolbar_actionbar; until it is found, null is
		// returned and the lookup is retried on the next call.
		if (toolbar == null) {
			toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		return toolbar;
	}


	public static void navigateUp(Activity activity, Class<? extends Activity> defaultParentClass) {
		Intent upIntent = NavUtils.getParentActivityIntent(activity);
		if (upIntent == null && defaultParentClass != null) {
			try {
				upIntent = NavUtils.getParentActivityIntent(activity, defaultParentClass);
			} catch (PackageManager.NameNotFoundException e) {
				// A fallback class that cannot be resolved is logged and treated as having no
				// parent, which leads to the back behaviour below.
				e.printStackTrace();
			}
		}
		if (upIntent == null) {
			activity.onBackPressed();
		} else if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
			stackBuilder.addNextIntentWithParentStack(upIntent);
			stackBuilder.startActivities();
		} else {
			NavUtils.navigateUpTo(activity, upIntent);
		}
	}
}
