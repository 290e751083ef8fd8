/*
 * Row layout that a list can mark as checked, showing a fixed background colour while checked and
 * a transparent one while unchecked.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private boolean checked = false;

	public CheckableLinearLayout(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;

		updateBackground(checked);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		checked = !checked;

		updateBackground(checked);
	}

	/**
	 * Both setChecked and toggle go through here, so the stored flag and the background always
	 * change together.
	 */
	private void updateBackground(boolean checked) {
		if (checked) {
			setBackgroundColor(0xffb7d1db);
		}
		else {
			setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}
}
