// Stand-in for Row of the leanback library, which no registry serves: a row of results with its
// header.
package android.support.v17.leanback.widget;

public class Row {
    private final HeaderItem myHeaderItem;

    public Row(HeaderItem headerItem) {
        myHeaderItem = headerItem;
    }

    public final HeaderItem getHeaderItem() {
        return myHeaderItem;
    }
}
