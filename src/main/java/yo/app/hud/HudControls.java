package yo.app.hud;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import rs.lib.controls.Button;
import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * The HUD's controls as the remote (TV) moves the focus among them.
 */
public class HudControls {
	private PanelHost myHost;

	public HudControls(PanelHost host) {
		myHost = host;
	}

	/**
	 * The control that takes the focus when the focused one goes away: the time bar, whose
	 * cursor has focused skins on TV.
	 */
	public Control getDefaultFocusTarget() {
		return myHost.timeBarPanel.getTimeBar();
	}

	/**
	 * The remote's arrows, centre and ENTER; other keys (BACK) are left to the activity.
	 */
	public static boolean isRemoteKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || getStep(keyCode) != 0;
	}

	/**
	 * A remote key, on the GL thread. An arrow gives the focus to the default focus target when no
	 * shown control has it; then right and down move it to the next shown focusable control in the
	 * HUD's order, left and up to the one before. Centre and ENTER press the focused button.
	 */
	public void handleKey(int keyCode) {
		Control focused = myHost.stage.getFocusedControl();
		if (focused != null && !focused.isFocused()) focused = null;
		int step = getStep(keyCode);
		if (step == 0) {
			if (focused instanceof Button && ((Button)focused).isEnabled()) ((Button)focused).onAction.dispatch(null);
			return;
		}
		List<Control> controls = new ArrayList<Control>();
		collect(myHost, controls);
		int i = controls.indexOf(focused);
		if (i == -1) {
			i = Math.max(0, controls.indexOf(getDefaultFocusTarget()));
		} else {
			i += step;
		}
		if (i < 0 || i >= controls.size()) return;
		controls.get(i).setFocused(true);
	}

	private static int getStep(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return 1;
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) return -1;
		return 0;
	}

	/**
	 * The shown focusable controls under the container in display order, with the default focus
	 * target.
	 */
	private void collect(DisplayObjectContainer container, List<Control> out) {
		for (DisplayObject child : container.children) {
			if (!child.isVisible()) continue;
			if (child instanceof Control && (((Control)child).isFocusable() || child == getDefaultFocusTarget())) {
				out.add((Control)child);
			}
			if (child instanceof DisplayObjectContainer) collect((DisplayObjectContainer)child, out);
		}
	}
}
