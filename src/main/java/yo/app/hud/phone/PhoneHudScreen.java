package yo.app.hud.phone;

import rs.lib.controls.Control;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.DisplayList;
import rs.lib.locale.LocaleManager;
import rs.lib.Log2;

import yo.app.AppController;
import yo.app.model.AppModel;
import yo.app.inspector.InspectorFolderController;
import yo.app.inspector.RootController;
import yo.app.badge.HudWidgets;
import yo.app.badge.InventoryView;
import yo.app.screen.hud.BottomPanelController;
import yo.app.screen.hud.ForecastPanelController;
import yo.app.hud.HudPanelManager;
import yo.app.screen.hud.InfoPanelController;
import yo.app.hud.LiveButtonController;
import yo.app.hud.PanelHost;
import yo.app.screen.hud.PrecipitationPanelController;
import yo.app.hud.PullDownController;
import yo.app.hud.ScrollablePanel;
import yo.app.screen.hud.TimeBarPanelController;
import yo.host.storage.DebugPrefs;
import yo.host.storage.HostSettings;
import yo.host.storage.Options;
import yo.host.config.storage.UiOptions;
import yo.lib.stage.YoStage;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.copyrightBar.CopyrightBar;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.phone.PhoneInspector;

public class PhoneHudScreen extends PanelHost {
	private EventListener invalidateListener = new EventListener() {
		public void onEvent(Event event) {
			// Options changes do not invalidate directly; the invalidate is queued as a Runnable
			// on the thread controller, whereas day changes invalidate straight away.
			getThreadController().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					PhoneHudScreen.this.invalidate();
				}
			});
		}
	}; 

	/**
	 * The egg hunt opens and closes with the day, as its badge does; the layout puts its inventory
	 * on or off.
	 */
	private EventListener dayListener = new EventListener() {
		public void onEvent(Event event) {
			invalidate();
		}
	};
	
	public PhoneHudScreen(AppController appController) {
		super(appController);
	}

	@Override
	protected void createChildren() {
		// hudRoot is added before the scrollable hud, so it comes first in this screen's child
		// list.
		addChild(hudRoot);

		hud = new ScrollablePanel(this);
		hud.name = "hud";
		addChild(hud);

		// partials
		infoPanel = new InfoPanelController(appController);
		forecastPanel = new ForecastPanelController(appController);
		timeBarPanel = new TimeBarPanelController(appController);
		precipitationPanel = new PrecipitationPanelController(this);
		inspectorController = new InspectorFolderController(this);

		panelManager = new HudPanelManager(this);
		liveButton = new LiveButtonController(this);
		pullDown = new PullDownController(this);
		bottomPanel = new BottomPanelController(this);

		hudBase = new DisplayObjectContainer();

		// hudBase goes in first so that doLayout can later insert the inspector folder at
		// hudBase's index, ahead of it in the hud's child list.
		hud.addChild(hudBase);
		hud.addChild(infoPanel.getView());
		hud.addChild(forecastPanel.getView());
		hud.addChild(timeBarPanel.getView());
		hud.addChild(precipitationPanel.getPanel());

		// The scroller mode is chosen only here, from touch mode at creation time; doLayout never
		// calls setMode.
		boolean touchMode = UiOptions.isTouchMode();
		if (touchMode) {
			hud.getScroller().setMode(0);
		}
		else {
			hud.getScroller().setMode(1);
		}
		
		// Both subscriptions are removed in doBeforeChildrenDispose and must stay paired with that
		// removal.
		Options.getInstance().onChange.add(invalidateListener);
		appController.getModel().getMomentModel().day.onChange.add(dayListener);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// timeBarPanel is nulled inside this block, so a second call skips the disposal and only
		// reaches the super call.
		if (timeBarPanel != null) {
			infoPanel.dispose();
			infoPanel = null;
			forecastPanel.dispose();
			forecastPanel = null;
			timeBarPanel.dispose();
			timeBarPanel = null;
			precipitationPanel.dispose();
			precipitationPanel = null;
			inspectorController.dispose();
			inspectorController = null;
			panelManager.dispose();
			panelManager = null;
			liveButton.dispose();
			liveButton = null;

			Options.getInstance().onChange.remove(invalidateListener);
			appController.getModel().getMomentModel().day.onChange.remove(dayListener);
			
		}
		super.doBeforeChildrenDispose();
	}

	@Override
	public void setSize(float w, float h) {
		super.setSize(w, h);
	}

	@Override
	protected void doLayout() {
		boolean rtl = LocaleManager.rightToLeft;
		AppModel model = appController.getModel();
		RootController root = appController.getRootController();

		boolean touchMode = UiOptions.isTouchMode();
		DisplayList d = root.getStage();

		float scale = d.getScreen().scale;
		int top = 0;
		float w = getWidth();
		float h = getHeight();
		// A zero width or height logs and returns before anything is placed, leaving every child
		// where the last layout put it.
		if (w==0 || h==0) {
			Log2.log("AppPhoneScreenController.afterPreload(), stage.width=" + w +", stage.height=" + h);
			return;
		}
		
		// One padding value serves as padding, spacing and margin; at scale 2 it is 8 pixels.
		float padding = 4f*scale;
		spacing = padding;
		margin = padding + 0;

		if (background.parent != null) {
			background.setWidth(getWidth());
			background.setHeight(getHeight());
		}

		float y = 0;
		float infoHeight = 0;

		Control infoPanelContent = infoPanel.getView();
		// The header shows only in portrait and only when the "header" option is visible. Its
		// height is floor(112 * scale), for example 168 at scale 1.5.
		boolean infoPanelVisible = stage.isPortrait() && UiOptions.isVisible("header"); 
		if (infoPanelContent != null) {
			infoPanelContent.setVisible(infoPanelVisible);
		}
		if (infoPanelVisible) {
			infoPanelContent.setX(0);
			infoPanelContent.setY((int)Math.floor(top));
			infoHeight = (float)Math.floor(112 * scale);
			infoPanelContent.setSize(w, infoHeight);
			y = top + infoPanelContent.getHeight();
		}

		boolean forecastPanelVisible = UiOptions.isVisible("forecastPanel");
		Control forecastPanelContent = forecastPanel.getView();
		if (forecastPanelContent != null) forecastPanelContent.setVisible(forecastPanelVisible);
		if (forecastPanelVisible) {
			forecastPanel.getPanel().setRoundTop(stage.isPortrait());
			forecastPanelContent.setWidth(w);
			forecastPanelContent.validate();
			forecastPanelContent.setX(0);
			forecastPanelContent.setY((int)Math.floor(y));
			y += forecastPanelContent.getHeight();
		}

		
		// time bar panel
		boolean timeBarPanelVisible = UiOptions.isVisible("timeBar") && stage.isPortrait();
		Control timeBarPanelContent = timeBarPanel.getView();
		if (timeBarPanelContent != null) timeBarPanelContent.setVisible(timeBarPanelVisible);
		if (timeBarPanelVisible) {
			timeBarPanelContent.setWidth(w);
			timeBarPanelContent.validate();
			timeBarPanelContent.setX(0);
			timeBarPanelContent.setY((int)Math.floor(y));
			y += timeBarPanelContent.getHeight();
		}
		
		// The scrollable page size covers only the stacked header, forecast and time bar, not the
		// folder and panels placed below them.
		int hudScrollHeight = (int)y;

		// create inspector folder (if does not yet exist)
		InspectorFolder inspectorFolder = inspectorController.getFolder();
		// The inspector folder and its thermometer are built on the first layout and inserted at
		// hudBase's current index.
		if (inspectorFolder == null) {
			PhoneInspector inspectorContent = new PhoneInspector(model.getMomentModel());
			inspectorContent.setInteractive(true);
			TemperatureIndicator thermo = new TemperatureIndicator(model.getMomentModel());
			inspectorFolder = inspectorController.createFolder(inspectorContent, thermo);
			int index = hud.children.indexOf(hudBase);
			hud.addChildAt(inspectorFolder, index);
		}
		if (myWasResized) {
			inspectorFolder.wasRotated();
		}
		if (inspectorFolder != null) inspectorFolder.setVisible(true);
		// The folder is interactive everywhere except in touch-mode landscape, and the thermometer
		// expands only in touch-mode portrait.
		inspectorController.getFolder().setInteractive(!touchMode || stage.isPortrait());
		boolean thermoExpandable = stage.isPortrait() && touchMode;
		TemperatureIndicator t = inspectorController.getTemperatureIndicator();
		t.setExpandable(thermoExpandable);
		t.validate();
		inspectorFolder.setWidth(w);
		inspectorFolder.setStageHorizontalMargin((int)margin);
		inspectorFolder.validate();
		inspectorFolder.setX(0);
		inspectorFolder.setY(y + padding);

		float inspectorBottomY = inspectorFolder.getY() + inspectorFolder.getHeight();
		// the pull-down goes below the open folder, otherwise above the folder
		float pullDownY = inspectorFolder.isOpen() ? inspectorBottomY : y;
		
		if (Log2.extendHudScroll) hudScrollHeight += 140 * scale;
		
		hud.setPageSize(hudScrollHeight);

		// panelBottom starts at the folder's bottom, and hudBottomY tracks the lowest placed
		// content from here on.
		int panelBottom = (int)inspectorBottomY;
		float hudBottomY = panelBottom;
		int liveTop = (int)(inspectorBottomY + padding);

		// precipitation
		Control precipitationPanelContent = precipitationPanel.getPanel();
		// With the folder closed, panelBottom becomes the precipitation panel's bottom even when
		// that is above the folder's bottom; hudBottomY grows only if the panel reaches lower.
		if (precipitationPanelContent != null) precipitationPanelContent.setVisible(true);
		precipitationPanelContent.validate();
		float precipY = y + padding;
		if (!inspectorFolder.isOpen()) {
			panelBottom = (int)(precipitationPanelContent.getHeight() + precipY);
			if (panelBottom > hudBottomY)  {
				hudBottomY = panelBottom;
			}
		}
		float precipX;
		// In touch mode with the folder open, the panel is moved off the left edge. For a
		// 200-pixel-wide panel at scale 2, x becomes -200 - 120 = -320.
		if (touchMode && inspectorFolder.isOpen()) {
			precipX = -precipitationPanelContent.getWidth() - 60*scale;
		}
		else if (!rtl) {
			// Left to right, the live button goes below the precipitation panel; right to left,
			// liveTop stays below the folder and is shifted down 30 * scale further on.
			liveTop = (int)(panelBottom + padding);
			precipX = margin;
		}
		else {
			precipX = margin;
		}
		precipitationPanelContent.setX((int)precipX);
		precipitationPanelContent.setY((int)precipY);
		
		// add pull-down to the hud
		Control pullDownContent = pullDown.getPanel();
		// The pull-down is added to the hud on first layout and centred horizontally at w / 2.
		if (pullDownContent.parent == null) {
			hud.addChild(pullDownContent);
		}

		pullDown.setPull((int)(w/2), (int)pullDownY);

		float liveX = (float)Math.floor(margin);
		float belowHudY = (float)Math.floor(hudBottomY + padding);
		Control liveButtonContent = liveButton.getButton();
		if (liveButtonContent == null) {
			liveButtonContent = liveButton.createButton();
			hud.addChild(liveButtonContent);
		}

		liveButtonContent.validate();
		// Left to right, the button is active at the margin and hides fully off the left edge.
		// Right to left, with width 400, a 100-pixel button and margin 8, it is active at x 292
		// and hides at x 400.
		liveButton.setActiveX(rtl ? (int)(getWidth()-liveButtonContent.getWidth() - margin) : (int)liveX);
		liveButton.setInactiveX(rtl ? (int)getWidth() : -(int)liveButtonContent.getWidth());
		liveButton.refreshVisibility();

		float liveY = liveTop;
		if (rtl) liveY += 30*scale;
		
		liveButtonContent.validate();
		liveButtonContent.setY((int)liveY);
		int liveBottom = (int)(liveY + liveButtonContent.getHeight() + padding);
		// hudBottomY grows to the live button's bottom plus padding when that is lower.
		if (liveBottom > hudBottomY) hudBottomY = liveBottom;

		// infoFlowY falls back to hudBottomY when the info flow is absent or hidden, so the footer
		// and bottom panel still start below the hud content.
		Control infoFlowContent = panelManager.infoFlow;
		float infoFlowY = hudBottomY;
		if (infoFlowContent != null) {
			if (infoFlowContent.parent == null) {
				hud.addChild(infoFlowContent);
			}
			boolean infoFlowVisible = infoFlowContent.isVisible();
			if (infoFlowVisible) {
				infoFlowContent.validate();
				float infoFlowX = w/2 - infoFlowContent.getWidth()/2;
				// The info flow is centred and clamped at 0. A 400-pixel flow on a 360-pixel width
				// gives -20, which is set to 0.
				infoFlowContent.setX((int)(infoFlowX < 0 ? 0 : infoFlowX));
				infoFlowContent.setY((int)(hudBottomY + padding));
				infoFlowY = infoFlowContent.getY() + infoFlowContent.getHeight(); 
				if (hudBottomY < infoFlowY) hudBottomY = infoFlowY;
			}
		}
		
		Control footerContent = footerPanel.getView();
		if (footerContent != null && footerContent.isVisible()) {
			footerContent.setX(0);
			// The footer advances infoFlowY but not hudBottomY, so the hud height set next does
			// not include the footer.
			footerContent.setY(infoFlowY);
			infoFlowY += footerContent.getHeight() + padding;
		}
		
		float contentBottomY = 0;
		
		hud.setSize(getWidth(), hudBottomY);

		boolean copyrightVisible = stage.isPortrait() && !HostSettings.isCopyrightHidden() && !DebugPrefs.isCopyrightHidden() && !Log2.suppressCopyright && !Log2.suppressBranding;
		
		Control copyrightBar = this.copyrightBar;
		
		// The bar is created once, 44 * scale high, at index 0 of this screen's children. Its
		// height becomes contentBottomY, the strip reserved at the screen bottom for everything
		// placed after it.
		if (copyrightVisible && copyrightBar == null) {
			this.copyrightBar = new CopyrightBar(model.getLocation());
			copyrightBar = this.copyrightBar;
			copyrightBar.setHeight(44*scale);
			addChildAt(copyrightBar, 0);
		}
		if (copyrightBar != null) copyrightBar.setVisible(copyrightVisible);
		if (copyrightVisible) {
			copyrightBar.setWidth(w);
			copyrightBar.validate();
			copyrightBar.setX(0);
			copyrightBar.setY((float)Math.floor(h-copyrightBar.getHeight()));
			contentBottomY += copyrightBar.getHeight();
		}
		
		// bottom panel
		Control bottomPanelContent = bottomPanel.getView();
		if (bottomPanelContent != null) {
			boolean bottomPanelVisible = bottomPanelContent.isVisible();
			if (bottomPanelVisible) {
				if (bottomPanelContent.parent == null) {
					addChild(bottomPanelContent);
				}
				bottomPanelVisible = bottomPanelContent.isVisible();
				if (bottomPanelVisible) {
					bottomPanelContent.validate();
					float bottomY;
					float bottomX = (int)(w/2 - bottomPanelContent.getWidth()/2);
					// The panel sits a quarter of the way into the free space below infoFlowY.
					// With h 800, contentBottomY 44, infoFlowY 500 and a 100-pixel panel, gap is
					// (800 - 44 - 500 - 100) / 4 = 39, so bottomY is 539. A gap no larger than the
					// padding is raised to the padding.
					float gap = (h - contentBottomY - infoFlowY - bottomPanelContent.getHeight()) * 1 / (float)4; 
					bottomY = infoFlowY + gap;
					if (bottomY <= infoFlowY + padding) {
						bottomY = infoFlowY + padding;
					}
					bottomPanelContent.setX(bottomX);
					bottomPanelContent.setY((int)bottomY);
					float bottomPanelBottom = bottomPanelContent.getY() + bottomPanelContent.getHeight();
				}
			}
			else {
				// A hidden bottom panel is taken out of its parent, not just skipped.
				if (bottomPanelContent.parent != null) bottomPanelContent.parent.removeChild(bottomPanelContent);
			}
		}

		HudWidgets widgets = this.widgets;
		// updateItems() runs only when the widgets are first created, which is where HudWidgets
		// subscribes its listener to each badge.
		if (widgets == null) {
			widgets = new HudWidgets(appController);
			this.widgets = widgets;
			this.widgets.updateItems();
			addChild(widgets);
		}
		if(widgets != null) widgets.setVisible(true);
		widgets.validate();
		widgets.setX(0);
		widgets.setY(0+h-contentBottomY - widgets.getHeight());

		// the egg hunt's inventory at the bottom right, its planet turning about its centre
		InventoryView inventory = updateInventoryView();
		if (inventory != null) {
			DisplayObject planet = inventory.getPlanetPanel().planetHost.getContent();
			// r is the distance from the planet's origin to its pivot. A pivot of (30, 40) gives r
			// = 50, so with w 400 and margin 8 the inventory's x is 342.
			float r = (float)Math.ceil(Math.hypot(planet.getPivotX(), planet.getPivotY()));
			inventory.setX(w - margin - r);
			inventory.setY(h - contentBottomY - margin - r);
		}

		YoStage stageRef = root.stageView.yoStage;
		stageRef.getStageModel().getSkyModel().setScreenTopY(stage.isPortrait() ? 280*scale : 0);
		hudRoot.setHudDisclosureY((int) (546 * scale));
		stageRef.setBounds(0, 0, getWidth(), (int)(d.getHeight()-0-contentBottomY));
	}

	@Override
	public InfoPanelController getInfoPanel() {
		return infoPanel;
	}
}
