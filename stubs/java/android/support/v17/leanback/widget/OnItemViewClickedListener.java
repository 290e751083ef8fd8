// Stand-in for OnItemViewClickedListener of the leanback library, which no registry serves. Here
// the row is passed as an Object, as the app's listener takes it.
package android.support.v17.leanback.widget;

public interface OnItemViewClickedListener {
    void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row);
}
