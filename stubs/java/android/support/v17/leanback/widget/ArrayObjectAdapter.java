// Stand-in for ArrayObjectAdapter of the leanback library, which no registry serves: an
// ObjectAdapter over a list.
package android.support.v17.leanback.widget;

import java.util.ArrayList;

public class ArrayObjectAdapter extends ObjectAdapter {
    private final ArrayList<Object> myItems = new ArrayList<Object>();

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public int size() {
        return myItems.size();
    }

    @Override
    public Object get(int position) {
        return myItems.get(position);
    }

    public void add(Object item) {
        myItems.add(item);
        notifyChanged();
    }

    public void clear() {
        if (myItems.isEmpty()) return;
        myItems.clear();
        notifyChanged();
    }
}
