// Stand-in for ObjectAdapter of the leanback library, which no registry serves: a list of items, the
// presenter that shows them, and observers told of changes.
package android.support.v17.leanback.widget;

import java.util.ArrayList;

public abstract class ObjectAdapter {

    public abstract static class DataObserver {
        public void onChanged() {
        }
    }

    private final Presenter myPresenter;
    private final ArrayList<DataObserver> myObservers = new ArrayList<DataObserver>();

    public ObjectAdapter(Presenter presenter) {
        myPresenter = presenter;
    }

    public final Presenter getPresenter() {
        return myPresenter;
    }

    public abstract int size();

    public abstract Object get(int position);

    public final void registerObserver(DataObserver observer) {
        myObservers.add(observer);
    }

    public final void unregisterObserver(DataObserver observer) {
        myObservers.remove(observer);
    }

    protected final void notifyChanged() {
        for (DataObserver observer : new ArrayList<DataObserver>(myObservers)) {
            observer.onChanged();
        }
    }
}
