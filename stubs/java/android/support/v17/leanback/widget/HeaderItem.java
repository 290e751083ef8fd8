// Stand-in for HeaderItem of the leanback library, which no registry serves: the header of a row.
package android.support.v17.leanback.widget;

public class HeaderItem {
    private final String myName;

    public HeaderItem(String name) {
        myName = name;
    }

    public final String getName() {
        return myName;
    }
}
