package yo.app.hud;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Quad;
import rs.lib.thread.ThreadController;

import yo.app.AppController;
import yo.app.FeatureManager;
import yo.app.badge.InventoryView;
import yo.app.badge.HudWidgets;
import yo.app.inspector.InspectorFolderController;
import yo.app.inspector.InspectorTouchController;
import yo.app.inspector.hud.HudPanel;
import yo.app.screen.hud.BottomPanelController;
import yo.app.screen.hud.ForecastPanelController;
import yo.app.screen.hud.InfoPanelController;
import yo.app.screen.hud.PrecipitationPanelController;
import yo.app.screen.hud.TemperaturePanelController;
import yo.app.screen.hud.TimeBarPanelController;
import yo.app.screen.hud.TimePanelController;
import yo.lib.stage.YoStage;

/**
 * The screen over the stage: the YoStage at the bottom (in hudRoot) and the HUD panels above it.
 * Subclasses (the phone HUD, the TV screen) build the panels in createChildren, which runs at the
 * first validation, after AppController has set yoStage. Touches on the stage go to the touch
 * input.
 */
public abstract class PanelHost extends Control {
	public AppController appController;
	/**
	 * Set by AppController once the stage is loaded, before the first validation.
	 */
	public YoStage yoStage;
	public float margin = 0;
	public float spacing = 0;
	public Control copyrightBar;

	protected HudRoot hudRoot = new HudRoot();
	protected ScrollablePanel hud;
	protected DisplayObjectContainer hudBase;
	/**
	 * Darkens the landscape while the HUD is dragged, at most by half; its alpha follows the scroll
	 * position, and it goes on release, as the screen starts without it.
	 */
	protected Quad background = new Quad();
	protected HudWidgets widgets;

	protected InfoPanelController infoPanel;
	protected ForecastPanelController forecastPanel;
	protected TimeBarPanelController timeBarPanel;
	protected PrecipitationPanelController precipitationPanel;
	protected InspectorFolderController inspectorController;
	protected HudPanelManager panelManager;
	protected LiveButtonController liveButton;
	protected PullDownController pullDown;
	protected BottomPanelController bottomPanel;
	/**
	 * The panel under the info column, above the bottom panel; the phone HUD puts nothing there.
	 */
	protected BottomPanelController footerPanel;

	private TimePanelController timePanel;
	private TemperaturePanelController temperaturePanel;
	private HudControls controls = new HudControls(this);
	private InventoryView inventoryView;

	private InspectorTouchController touchInput;
	private HudPanel alarmPanel;

	public PanelHost(AppController appController) {
		this.appController = appController;
		name = "panelHost";
		background.setColor(0x000000);
		background.setAlpha(0);
		footerPanel = new BottomPanelController(this);
	}

	@Override
	protected void doInit() {
		hudRoot.addChild(yoStage);
		// Created before the panels, which subscribe to its swipes.
		touchInput = new InspectorTouchController(appController, stage);
		touchInput.attach();
		createChildren();
	}

	protected abstract void createChildren();

	@Override
	protected void doBeforeChildrenDispose() {
		if (touchInput != null) {
			touchInput.dispose();
			touchInput = null;
		}
		if (alarmPanel != null) {
			alarmPanel.dispose();
			alarmPanel = null;
		}
		if (timePanel != null) {
			timePanel.dispose();
			timePanel = null;
		}
		if (inventoryView != null) {
			inventoryView.dispose();
			inventoryView = null;
		}
		super.doBeforeChildrenDispose();
	}

	public AppController getApp() {
		return appController;
	}

	public ThreadController getThreadController() {
		return appController.threadController;
	}

	/**
	 * Whether HUD texts sit over a bright landscape part and need the contrast treatment.
	 */
	public boolean getHudReadConflict() {
		return myIsHudReadConflict;
	}

	public InspectorTouchController getTouchInput() {
		return touchInput;
	}

	public FeatureManager getFeatureManager() {
		return appController.getFeatureManager();
	}

	public InfoPanelController getInfoPanel() {
		return infoPanel;
	}

	/**
	 * The time indicator panel (tablets), created on first use.
	 */
	public TimePanelController getTimePanel() {
		if (timePanel == null) {
			timePanel = new TimePanelController(appController);
		}
		return timePanel;
	}

	/**
	 * The temperature panel (tablets), created on first use.
	 */
	public TemperaturePanelController getTemperaturePanel() {
		if (temperaturePanel == null) {
			temperaturePanel = new TemperaturePanelController();
		}
		return temperaturePanel;
	}

	public HudControls getControls() {
		return controls;
	}

	/**
	 * The egg hunt inventory, null while it is not on the HUD (the hunt is closed, or the screen
	 * was disposed).
	 */
	public InventoryView getInventoryView() {
		return inventoryView;
	}

	/**
	 * Puts the egg hunt inventory on the HUD while the hunt is open and takes it off when the hunt
	 * closes; returns it, null while the hunt is closed.
	 */
	protected InventoryView updateInventoryView() {
		boolean open = yoStage.getModel().eggHuntModel.isEnabled();
		if (open && inventoryView == null) {
			inventoryView = new InventoryView();
			addChild(inventoryView);
		} else if (!open && inventoryView != null) {
			inventoryView.dispose();
			inventoryView = null;
		}
		return inventoryView;
	}

	/**
	 * The scrolling HUD; the debug request scrolls it back to the top.
	 */
	public ScrollablePanel getDebugPanel() {
		return hud;
	}

	/**
	 * The alarm panel, created on first use over the HUD.
	 */
	public HudPanel getAlarmPanel() {
		if (alarmPanel == null) {
			alarmPanel = new HudPanel(this);
		}
		return alarmPanel;
	}

	public void onPanelDragStart(float alpha, boolean showSkyScroller) {
		if (background.parent == null) {
			addChildAt(background, children.indexOf(hudRoot) + 1);
			background.setSize(getWidth(), getHeight());
		}
		onPanelAlphaChange(alpha);
	}

	public void onPanelAlphaChange(float alpha) {
		background.setAlpha(alpha / 2);
	}

	public void onPanelRelease() {
		if (background.parent != null) {
			removeChild(background);
		}
	}

	/**
	 * Holds the YoStage under the HUD panels.
	 */
	public static class HudRoot extends DisplayObjectContainer {
		private int myHudDisclosureY;

		/**
		 * The stage height, from the top, that the HUD panels cover.
		 */
		public void setHudDisclosureY(int value) {
			myHudDisclosureY = value;
		}
	}
}
