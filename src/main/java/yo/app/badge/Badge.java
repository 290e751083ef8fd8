/*
 * Base badge control: update() does nothing and isActive() returns false.
 */
package yo.app.badge;

import rs.lib.controls.Control;
import rs.lib.event.ChangeNotifier;

public class Badge extends Control {
	public final ChangeNotifier onChange = new ChangeNotifier();

	public void update() {
	}
	
	public boolean isActive() {
		return false;
	}
}
