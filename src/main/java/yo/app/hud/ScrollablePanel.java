/*
 * Makes a control scroll vertically between two pages through a PageScroller, and turns its y
 * offset into an alpha that the owner receives. Drag start reports that alpha and whether the sky
 * scroller should show, and each scroll step moves the control and reports the new alpha. On
 * release, a change of page is written to the expanded setting on the main thread, and onReleased
 * fires. dragging is true from drag start until release.
 */
package yo.app.hud;

import rs.lib.Dispatcher;
import rs.lib.controls.Control;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui.PageScroller;
import yo.host.storage.HostSettings;
import yo.host.storage.settings.HudStateOption;

public class ScrollablePanel extends Control {
	private final PanelHost owner;
	public ChangeNotifier onPositionUpdated = new ChangeNotifier();
	public ChangeNotifier onReleased = new ChangeNotifier();
	protected PageScroller scroller;
	private boolean dragging = false;

	/**
	 * Holds the last alpha computed in applyY, not a pixel position.
	 */
	private float position = 0;

	public ScrollablePanel(PanelHost owner) {
		this.owner = owner;
		setInteractive(true);

		scroller = new PageScroller();
		scroller.setDirection("vertical");
		scroller.onDragStart.add(this.positionListener);
		scroller.onScroll.add(this.scrollListener);
		scroller.onRelease.add(this.releaseListener);
		// Starts on the saved page: 0 when expanded, else 1 (collapsed). The page size of 400 holds
		// until setPageSize changes it.
		scroller.setPageIndex(HudStateOption.isExpanded() ? 0 : 1);
		scroller.setPageCount(2);
		scroller.setPageSize(400);
		scroller.setStartOffset(0);
		scroller.setEndOffset(0);
		scroller.bounce = false;
		scroller.setTarget(this);
	}

	@Override
	protected void doDispose() {
		scroller.onDragStart.remove(this.positionListener);
		scroller.onScroll.remove(this.scrollListener);
		scroller.onRelease.remove(this.releaseListener);
		scroller.dispose();
	}

	@Override
	public boolean hitTest(float x, float y) {
		// Hits count only within the top page-size band of the control's local y.
		return super.hitTest(x, y) && y < this.getContentHeight();
	}

	private EventListener positionListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			dragging = true;
			float alpha = computeAlpha(getY());
			// The sky scroller is wanted whenever the drag starts away from page 0.
			boolean showSkyScroller = scroller.getPageIndex() != 0;
			owner.onPanelDragStart(alpha, showSkyScroller);
			onPositionUpdated.dispatch(null);
		}
	};

	private EventListener scrollListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			float y = scroller.getPosition();
			applyY(y);
		}
	};

	private EventListener releaseListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			owner.onPanelRelease();
			final boolean showSkyView = scroller.getPageIndex() == 0;
			// Settings are written only when the landed page differs from the saved state. The
			// write is posted to the main thread, while the owner is invalidated at once.
			if (HudStateOption.isExpanded() != showSkyView) {
				Dispatcher.getInstance().mainThreadController.post(new Runnable() {

					@Override
					public void run() {
						final boolean value = showSkyView;
						HudStateOption.setExpanded(value);
						if (value) {
							HostSettings.applyExpanded();
						}
						else {
							HostSettings.applyCollapsed();
						}
					}
				});
				owner.invalidate();
			}
			dragging = false;
			onReleased.dispatch(null);
		}
	};

	public void setPageSize(float value) {
		// An unchanged size skips the scroller refresh.
		if (scroller.getPageSize() == value) return;
		scroller.setPageSize(value);
		scroller.refresh();
	}

	private float getContentHeight() {
		return scroller.getPageSize();
	}

	private void applyY(float y) {
		// The y offset is floored to whole pixels, so -120.7 becomes -121.
		super.setY((float) Math.floor(y));
		position = computeAlpha(y);
		owner.onPanelAlphaChange(position);
	}

	public void scrollToTop() {
		scroller.scrollTo(0);
	}

	public PageScroller getScroller() {
		return scroller;
	}

	/**
	 * Alpha is 1 at y 0 or above and falls to 0 once the control is scrolled up a full page. With
	 * a page size of 400, y -100 gives 0.75 and y -400 or lower gives 0.
	 */
	private float computeAlpha(float y) {
		return 1 - Math.min(1, Math.max(0, -y / scroller.getPageSize()));
	}

	public boolean isDragging() {
		return dragging;
	}

	public boolean isAtTop() {
		return scroller.getPageIndex() == 0;
	}

}
