/*
 * Fills each list row with an item's title and an HTML-rendered summary, reusing recycled row
 * views and tagging each row with the item it shows.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.lib.ui.ListItem;

import yo.app.R;

public class ItemSummaryAdapter extends ArrayAdapter<ListItem> {

    private LayoutInflater inflater;
    private int layoutResource;

    public ItemSummaryAdapter(Context context, int layoutResource, List<ListItem> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every field set below must be set on each call, or
        // stale values from an earlier item would stay visible.
        if (convertView == null) convertView = inflater.inflate(this.layoutResource, parent, false);
        ListItem item = getItem(position);
        TextView title = (TextView)convertView.findViewById(R.id.title);
        title.setText(item.title);
        String summary = "";
        // A null summary becomes the empty string, so the summary view is cleared rather than left
        // holding a recycled row's text.
        if (item.summary != null) summary = item.summary;
        TextView siteSummary = (TextView)convertView.findViewById(R.id.summary);
        Spanned text = Html.fromHtml(summary);
        siteSummary.setText(text);

        // The tag lets code holding only the row view recover the item it displays.
        convertView.setTag(item);
        return convertView;
    }
}
