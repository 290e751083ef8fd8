/*
 * Holds the idea-bulb sprite from the UI atlas and pulses its tint on each ticker tick while the
 * bulb is in the active state. setEnabled() switches the ticker subscription and the sprite's
 * visibility together and repaints at once. The constructor tints the sprite with the same colour
 * and puts the bulb straight into the active state.
 */
package yo.app.badge;

import rs.lib.color.ColorUtil;
import rs.lib.display.Sprite;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.Ticker;
import yo.lib.AppContext;

/*
 * Represents idea-bulb image, pulsing while active
 */
public class IdeaBulb {
	private static int STATE_IDLE = 1;
	private static int STATE_ACTIVE = 2;
	public Sprite bulbImage;
	private Ticker ticker;
	private int state = STATE_IDLE;
	private boolean enabled = true;
	private EventListener tickListener = new EventListener() {
		public void onEvent(Event event) {
			float dt = ticker.delta;
			if (state == STATE_ACTIVE) {
	            double ds;
	            // The alpha is a two-second triangle wave: ds runs from 0.5 down to 0 and back up.
	            // At counter 0, ds is 0.5 and alpha is 0.2 + 0.7 * 0.5 = 0.55. At counter 1000, ds
	            // is 0 and alpha is 0.2.
	            long counter = System.currentTimeMillis() % 2000;
	            ds = Math.abs(counter/2000.0f - 0.5);
	            float alpha = (float)(0.20000000298023224D + 0.699999988079071D * ds);
	            ColorUtil.tint(bulbImage.requestColorTransform(), 0x1577C3, alpha);
	            bulbImage.applyColorTransform();
			}
		}
	};

	public IdeaBulb(Ticker ticker) {
		this.ticker = ticker;
		TextureAtlas t = AppContext.getInstance().uiAtlas;
        bulbImage = new Sprite(t.getTexture("idea-bulb"));
        bulbImage.setColorLight(0x1577C3);
        state = STATE_ACTIVE;
	}
	
	public void setEnabled(boolean b) {
		// Returning early on an unchanged value means subscribe() runs only on a false-to-true
		// switch and unsubscribe() only on a true-to-false switch, so repeated calls never add the
		// listener twice.
		if (enabled == b) return;
		enabled = b;
		if (b) {
			subscribe();
		}
		else {
			unsubscribe();
		}
		bulbImage.setVisible(b);
		// The listener never reads its event argument, so passing null simply applies the current
		// pulse tint now instead of waiting for the next tick.
		tickListener.onEvent(null);
	}
	
	private void subscribe() {
		ticker.onTick.add(tickListener);
	}
	
	private void unsubscribe() {
		ticker.onTick.remove(tickListener);
	}
}
