package yo.wallpaper;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.LifetimeFactory;

import yo.lib.model.location.moment.MomentModel;

/**
 * On every moment-model change, updates the main clock and asks the wallpaper to render.
 */
public class BackgroundUpdater {
    private EventListener momentListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Log2.log("BackgroundUpdate.onMomentModelChange()");
            LifetimeFactory.getMain().getClock().update();
            host.getWallpaper().requestRender();
        }
    };
    private boolean listening = false;
    private WallpaperController host;

    public BackgroundUpdater(WallpaperController host) {
        this.host = host;
    }

    public void stopListening() {
        setListening(false);
    }

    public void setListening(boolean listening) {
        // The listener is added or removed only on a real state change, so repeated calls never
        // register it twice.
        if (this.listening != listening) {
            this.listening = listening;
            MomentModel model = host.getWallpaper().getModel().getMomentModel();
            if (!listening) {
                model.onChange.remove(momentListener);
            } else {
                model.onChange.add(momentListener);
            }
        }
    }

}
