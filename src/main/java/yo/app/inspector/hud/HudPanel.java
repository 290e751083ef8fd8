/*
 * Holds two buttons side by side, centred in the host. Each button's listener calls select, which
 * stores the action code, dispatches onAction and closes the panel. The buttons are built in
 * doInit, and their listeners are removed before the children are disposed.
 */
package yo.app.inspector.hud;

import rs.lib.controls.Button;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;

import yo.app.hud.PanelHost;
import yo.app.inspector.panel.OverlayPanel;

/**
 * The ringing alarm's panel with Snooze and Dismiss. A tap sets action (1 snooze, 2 dismiss) and
 * dispatches onAction.
 */
public class HudPanel extends OverlayPanel {
	public static final int ACTION_SNOOZE = 1;
	public static final int ACTION_DISMISS = 2;

	public ChangeNotifier onAction = new ChangeNotifier();
	/**
	 * The last action chosen, 0 before any.
	 */
	public int action = 0;

	private Button mySnoozeButton;
	private Button myDismissButton;

	private EventListener snoozeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			select(ACTION_SNOOZE);
		}
	};
	private EventListener dismissListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			select(ACTION_DISMISS);
		}
	};

	public HudPanel(PanelHost host) {
		super(host);
		name = "alarmPanel";
	}

	@Override
	protected void doInit() {
		mySnoozeButton = new Button();
		mySnoozeButton.name = "snooze";
		mySnoozeButton.setText(LocaleManager.translate("Snooze"));
		mySnoozeButton.onAction.add(snoozeListener);
		addChild(mySnoozeButton);
		myDismissButton = new Button();
		myDismissButton.name = "dismiss";
		myDismissButton.setText(LocaleManager.translate("Dismiss"));
		myDismissButton.onAction.add(dismissListener);
		addChild(myDismissButton);
	}

	@Override
	protected void doLayout() {
		float w = host.getWidth();
		float h = host.getHeight();
		// Validated first so the sizes read below are current.
		mySnoozeButton.validate();
		myDismissButton.validate();
		float gap = host.margin;
		// With a 400x200 host, a margin of 10 and 100x40 buttons: y = 80, snooze x = floor(200 - 5
		// - 100) = 95 and dismiss x = 205. That leaves a 10-wide gap centred on the host.
		float y = (float)Math.floor(h / 2 - mySnoozeButton.getHeight() / 2);
		mySnoozeButton.setX((float)Math.floor(w / 2 - gap / 2 - mySnoozeButton.getWidth()));
		mySnoozeButton.setY(y);
		myDismissButton.setX((float)Math.floor(w / 2 + gap / 2));
		myDismissButton.setY(y);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// The buttons are null if doInit never ran; both are made together, so one check covers
		// both.
		if (mySnoozeButton != null) {
			mySnoozeButton.onAction.remove(snoozeListener);
			myDismissButton.onAction.remove(dismissListener);
		}
		super.doBeforeChildrenDispose();
	}

	private void select(int value) {
		// Set before the dispatch so listeners read the new value.
		action = value;
		onAction.dispatch(new Event("action"));
		close();
	}
}
