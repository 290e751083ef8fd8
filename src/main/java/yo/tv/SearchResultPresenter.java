package yo.tv;

import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a search result row as its header's text. The row view takes no clicks or focus itself,
 * so the list's item click reaches the row.
 */
public class SearchResultPresenter extends Presenter {

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
		TextView view = new TextView(parent.getContext());
		float density = parent.getResources().getDisplayMetrics().density;
		int padding = (int)(16 * density);
		view.setPadding(padding, padding, padding, padding);
		view.setTextSize(20);
		view.setClickable(false);
		view.setFocusable(false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, Object item) {
		((TextView)viewHolder.view).setText(((Row)item).getHeaderItem().toString());
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
		((TextView)viewHolder.view).setText(null);
	}
}
