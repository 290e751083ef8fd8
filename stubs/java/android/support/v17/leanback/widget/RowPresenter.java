// Stand-in for RowPresenter of the leanback library, which no registry serves. Only its view holder
// type is used: the row's holder in OnItemViewClickedListener.
package android.support.v17.leanback.widget;

import android.view.View;

public abstract class RowPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }
    }
}
