package yo.lib.ui.inspector;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.FontStyle;
import rs.lib.ui.PageScroller;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

/**
 * The weather details of a moment model. The fonts and the background skin (style "background")
 * come from the theme; a subclass builds its rows in doInit and refreshes them in update(), which
 * runs on every change of the moment model. Pages, if any, are swiped with the swipe controller.
 */
public class Inspector extends Control {
	public FontStyle fontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;
	/**
	 * The background, set by the "background" style; null inside the inspector folder.
	 */
	public DisplayObject skin;
	/**
	 * Whether the content may be clipped to the inspector's bounds.
	 */
	public boolean allowClip = false;
	/**
	 * Dispatched when a swipe settled on another page.
	 */
	public ChangeNotifier onPageChange = new ChangeNotifier();
	/**
	 * Dispatched at the end of init(), when the swipe controller exists.
	 */
	public ChangeNotifier afterInit = new ChangeNotifier();

	protected MomentModel myMomentModel;
	protected PageScroller mySwipeController;

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MomentModelDelta d = (MomentModelDelta) ((DataEvent) event).data;
			if (d.all || d.weather || d.day) {
				update();
			}
		}
	};

	public Inspector(MomentModel momentModel) {
		myMomentModel = momentModel;
	}

	@Override
	public void init() {
		if (myIsInitialized) return;
		super.init();
		afterInit.dispatch(null);
	}

	@Override
	protected void doInit() {
		if (skin != null) setDefaultSkin(skin);
		mySwipeController = new PageScroller();
		mySwipeController.setDirection("horizontal");
		mySwipeController.bounce = false;
		myMomentModel.onChange.add(onMomentModelChange);
		update();
	}

	@Override
	protected void doDispose() {
		if (mySwipeController != null) {
			myMomentModel.onChange.remove(onMomentModelChange);
			mySwipeController.dispose();
			mySwipeController = null;
		}
		myMomentModel = null;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	public PageScroller getSwipeController() {
		return mySwipeController;
	}

	/**
	 * Reads the moment model into the rows.
	 */
	public void update() {
		invalidate();
	}
}
