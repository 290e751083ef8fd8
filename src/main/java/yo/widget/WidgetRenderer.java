package yo.widget;

import android.widget.RemoteViews;

/**
 * Forwards start, stop and updateViews to the subclass hooks. fillViews writes into a
 * RemoteViews that the caller supplies.
 */
public abstract class WidgetRenderer {
    protected WidgetController controller;

    public WidgetRenderer (WidgetController controller) {
        this.controller = controller;
    }

    public void start () {
        onStart();
    }

    public void stop () {
        onStop();
    }

    public void updateViews (RemoteViews rv) {
        fillViews(rv);
    }


    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract void fillViews(RemoteViews rv);
}
