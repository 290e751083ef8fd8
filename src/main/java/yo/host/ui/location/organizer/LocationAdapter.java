/*
 * Shows location items in a list, one row per item, using a row layout whose text view shows each
 * item's toString text and whose info button forwards clicks to one listener set by the owner.
 * Each row view carries its item as a tag, so that listener can tell which item was tapped.
 */
package yo.host.ui.location.organizer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import java.util.List;

import yo.app.R;

public class LocationAdapter extends ArrayAdapter<LocationItem> {

    private View.OnClickListener infoClickListener;

    private final List<LocationItem> items;

    public LocationAdapter(Context context, List<LocationItem> objects) {
        super(context, R.layout.location_organizer_item, R.id.location, objects);
        items = objects;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v = super.getView(position, convertView, parent);
        v.setTag(getItem(position));

        ImageButton infoButton = (ImageButton)v.findViewById(R.id.info_button);
        infoButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener field is read at click time, so a listener set after rows
                        // are drawn still applies; it receives the whole row view, not the button.
                        if(infoClickListener != null) {
                            infoClickListener.onClick(v);
                        }
                    }
                });

        return v;
    }

    /**
     * Adds to the list passed to the constructor, then refreshes the rows.
     */
    public void insertItem(int index, LocationItem item){
        items.add(index, item);
        notifyDataSetChanged();
    }

    public void setInfoClickListener(View.OnClickListener l) {
        infoClickListener = l;
    }
}
