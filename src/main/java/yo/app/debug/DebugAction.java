package yo.app.debug;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The debug dialog's list: each row shows an item's title and carries its command.
 */
public class DebugAction extends ArrayAdapter<DebugAction.DebugItem> {

	public DebugAction(Context context, int layoutId, int textViewId, DebugItem[] items) {
		super(context, layoutId, textViewId, items);
	}

	public static class DebugItem {
		public final String title;
		public final String command;

		public DebugItem(String title, String command) {
			this.title = title;
			this.command = command;
		}

		/**
		 * The row text.
		 */
		@Override
		public String toString() {
			return title;
		}
	}
}
