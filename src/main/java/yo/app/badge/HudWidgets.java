/*
 * Shows the Christmas and egg-hunt badges in a flow layout, keeping only those whose isActive() is
 * true on screen. The constructor only builds the badges. updateItems() must then run to refresh
 * each badge, subscribe the shared listener to its onChange and add the active ones. From then on
 * the listener adds or removes a badge whenever it reports a change, and doDispose() unsubscribes
 * and disposes every badge.
 */
package yo.app.badge;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.LayoutContainer;
import rs.lib.display.layout.FlowLayout;
import rs.lib.graphics.DisplayUtil;
import yo.app.AppController;

public class HudWidgets extends LayoutContainer {
	private ArrayList<Badge> items = new ArrayList<Badge>();
	private EventListener childEventListener = new EventListener() {
		public void onEvent(Event event) {
			BadgeEvent e = (BadgeEvent) event; 
			Badge badge = e.badge;
			// Each change event rereads the badge's isActive() to decide whether it is added to
			// this container or removed from it.
			DisplayUtil.addOrRemoveChild(HudWidgets.this, e.badge, badge.isActive()); 
		}
	};
	
	public HudWidgets(AppController c) {
		super(createLayout());
		items.add(new ChristmasBadge(c));
		items.add(new EggHuntBadge(c));
	}

	@Override
	protected void doDispose() {
		int count = items.size();
		for (int i = 0; i < count; i++) {
			Badge b = items.get(i);
			b.onChange.remove(childEventListener);
			b.dispose();
		}
		items.clear();
		items = null;
		super.dispose();
	}
	
	public void updateItems() {
		int count = items.size();
		for (int i = 0; i < count; i++) {
			Badge b = items.get(i);
			b.update();
			b.onChange.add(childEventListener);
			if (b.isActive()) {
				addChild(b);
			}
		}
	}

	private static FlowLayout createLayout() {
		return new FlowLayout();
	}
}
