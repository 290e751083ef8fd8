// Stand-in for Presenter of the leanback library (android.support.v17.leanback), which no registry
// serves: makes and fills the view of an item.
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class Presenter {

    public static class ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            this.view = view;
        }
    }

    public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(ViewHolder viewHolder, Object item);

    /**
     * The holder is about to show another item, or none.
     */
    public abstract void onUnbindViewHolder(ViewHolder viewHolder);
}
