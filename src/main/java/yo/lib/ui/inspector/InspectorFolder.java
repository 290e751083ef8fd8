package yo.lib.ui.inspector;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.display.TouchEvent;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.ui.TemperatureIndicator;

/**
 * The inspector folder: closed it shows the temperature indicator, open the full inspector on
 * its background skin, both at the right edge (less the stage margin). The morphing phase (0
 * closed, 1 open) cross-fades the two while the folder opens or closes; a tap on the folder
 * dispatches onAction.
 */
public class InspectorFolder extends Control {
	/**
	 * The background of the open folder, set by the theme.
	 */
	public DisplayObject skin;
	public ChangeNotifier onAction = new ChangeNotifier();

	private Inspector myInspector;
	private TemperatureIndicator myTemperatureIndicator;
	private boolean myIsOpen = false;
	private boolean myIsMorphing = false;
	private float myPhase = 0;
	private int myStageHorizontalMargin = 0;
	private float myContentX = 0;
	private float myContentWidth = 0;

	private EventListener onTouch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent e = (TouchEvent) event;
			// a control's touch is not also a gesture of the stage (a tap there plays the day)
			e.consumed = true;
			if (e.isBegan()) {
				setPressed(true);
			} else if (e.isEnd()) {
				boolean action = myIsPressed && e.isTap();
				setPressed(false);
				if (action) onAction.dispatch(null);
			}
		}
	};

	public InspectorFolder(Inspector inspector, TemperatureIndicator temperatureIndicator) {
		myInspector = inspector;
		myTemperatureIndicator = temperatureIndicator;
		onMotion.add(onTouch);
	}

	@Override
	protected void doInit() {
		if (skin != null) addChild(skin);
		addChild(myInspector);
		myInspector.init();
		addChild(myTemperatureIndicator);
		myTemperatureIndicator.init();
		applyPhase();
	}

	@Override
	protected void doDispose() {
		onMotion.remove(onTouch);
	}

	public boolean isOpen() {
		return myIsOpen;
	}

	public void setOpen(boolean value) {
		myIsOpen = value;
		if (!myIsMorphing) {
			myPhase = value ? 1 : 0;
			applyPhase();
		}
	}

	public void cancelPress() {
		setPressed(false);
	}

	/**
	 * From now on the phase set by setMorphingPhase decides what shows, until finishManualMorph.
	 */
	public void startManualMorph(boolean open) {
		myIsMorphing = true;
	}

	public void setMorphingPhase(float phase) {
		myPhase = phase;
		applyPhase();
	}

	/**
	 * Back to the view of the open state.
	 */
	public void finishManualMorph() {
		myIsMorphing = false;
		myPhase = myIsOpen ? 1 : 0;
		applyPhase();
	}

	private void applyPhase() {
		myInspector.setVisible(myPhase > 0);
		myInspector.setAlpha(myPhase);
		myTemperatureIndicator.setVisible(myPhase < 1);
		myTemperatureIndicator.setAlpha(1 - myPhase);
		if (skin != null) {
			skin.setVisible(myInspector.isVisible());
			skin.setAlpha(myPhase);
		}
		invalidate();
	}

	public Inspector getFullView() {
		return myInspector;
	}

	/**
	 * The view the folder shows now: the inspector while open, else the temperature indicator.
	 */
	public DisplayObject getView() {
		return myIsOpen ? myInspector : myTemperatureIndicator;
	}

	public void setStageHorizontalMargin(int value) {
		if (myStageHorizontalMargin == value) return;
		myStageHorizontalMargin = value;
		invalidate();
	}

	/**
	 * The screen turned; the views are laid out afresh.
	 */
	public void wasRotated() {
		myInspector.invalidateAll();
		myTemperatureIndicator.invalidateAll();
		invalidateAll();
	}

	@Override
	protected void doLayout() {
		float pad = stage == null ? 0 : 8 * stage.getUiManager().dpiScale;
		myInspector.validate();
		myTemperatureIndicator.validate();
		float width = Float.isNaN(myWidth) ? 0 : myWidth;
		float right = width - myStageHorizontalMargin;
		myTemperatureIndicator.setX((float) Math.floor(right - myTemperatureIndicator.getWidth()));
		myTemperatureIndicator.setY(0);
		float openWidth = myInspector.getWidth() + 2 * pad;
		float openHeight = myInspector.getHeight() + 2 * pad;
		myInspector.setX((float) Math.floor(right - pad - myInspector.getWidth()));
		myInspector.setY(pad);
		if (skin != null) {
			skin.setX(right - openWidth);
			skin.setY(0);
			skin.setSize(openWidth, openHeight);
			if (skin instanceof Control) ((Control) skin).validate();
		}
		float closedHeight = myTemperatureIndicator.getHeight();
		myContentWidth = myPhase > 0 ? Math.max(myTemperatureIndicator.getWidth(), openWidth) : myTemperatureIndicator.getWidth();
		myContentX = right - myContentWidth;
		float height = closedHeight + (openHeight - closedHeight) * myPhase;
		setSizeInternal(Float.isNaN(myWidth) ? right : myWidth, height, false);
	}

	/**
	 * Only the shown views take touches, not the empty width left of them.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		return x >= myContentX && x < myContentX + myContentWidth && y >= 0 && y < actualHeight;
	}
}
