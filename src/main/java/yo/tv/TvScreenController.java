/*
 * Builds and lays out the TV main screen, with the stage behind a scrollable HUD. The HUD holds a
 * forecast panel, a time bar, an inspector folder, an info button, a landscape/reload/settings
 * button bar, a weather state panel and a live button, and HUD widgets are anchored at the bottom.
 * createChildren creates these views once. doLayout stacks them top to bottom from a running y
 * value, and doBeforeChildrenDispose tears them down and detaches the Options listener. Button
 * listeners post their actions to the main thread controller, and option changes post an
 * invalidate that reruns doLayout. updateLayoutProgress slides the button bar between the x values
 * that doLayout computed.
 */
package yo.tv;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.controls.Control;
import rs.lib.geom.Point;
import rs.lib.display.Sprite;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.text.TextStyle;
import rs.lib.texture.TextureAtlas;
import rs.lib.controls.Button;
import rs.lib.display.LayoutContainer;
import rs.lib.display.layout.FlowLayout;

import yo.app.AppController;
import yo.app.model.AppModel;
import yo.app.inspector.InspectorFolderController;
import yo.app.badge.HudWidgets;
import yo.app.screen.hud.ForecastPanelController;
import yo.app.hud.HudPanelManager;
import yo.app.hud.LiveButtonController;
import yo.app.hud.PanelHost;
import yo.app.hud.ScrollablePanel;
import yo.app.screen.hud.TimeBarPanelController;
import yo.app.view.hud.WeatherStatePanel;
import yo.host.model.AppSettings;
import yo.host.model.options.FeatureFlags;
import yo.host.storage.Options;
import yo.host.model.options.Restrictions;
import yo.lib.AppContext;
import yo.lib.stage.YoStage;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.forecastPanel.ForecastPanel;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;

public class TvScreenController extends PanelHost {
    /**
     * Base gaps of 16 dp each, set in createChildren.
     */
    private float gapX;
    private float gapY;

    /**
     * On-screen and off-screen x of the button bar, recomputed in every doLayout and interpolated
     * by updateLayoutProgress.
     */
    private float shownX;
    private float hiddenX;
    private TvButton infoButton;
    /**
     * Larger of the gap and 2.5% of the screen size. For example, 1920x1080 at scale 1 gives
     * max(16, 48) = 48 horizontally and max(16, 27) = 27 vertically.
     */
    private int horizontalSpacing;
    private int verticalSpacing;
    private Control buttonBar;
    private Point padding;
    private WeatherStatePanel weatherStatePanel;
    private Control spacer;
    /**
     * Any Options change posts invalidate on this view's thread controller, so the layout is
     * redone with the new feature flags.
     */
    private EventListener settingsListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            TvScreenController.this.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    TvScreenController.this.invalidate();
                }
            });
        }
    };
    /**
     * The landscape, reload and settings actions are posted to the main thread controller rather
     * than run in the button's event handler.
     */
    private EventListener reloadListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Dispatcher.get().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    TvScreenController.this.appController.reloadWeather();
                }
            });
        }
    };
    private EventListener settingsButtonListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Dispatcher.get().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    ((TvFragment)TvScreenController.this.appController.getFragment()).getNavigator().openSettings();
                }
            });
        }
    };
    private EventListener closeSettingsListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Dispatcher.get().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    ((TvFragment)TvScreenController.this.appController.getFragment()).getNavigator().closeSettings();
                }
            });
        }
    };
    /**
     * Reads the landscape string when the event fires, then passes that value to the posted
     * showLandscape call.
     */
    private EventListener landscapeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            final String landscape = TvScreenController.this.appController.getModel().getLocation().getInfo().getLandscapeString();
            Dispatcher.get().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    ((TvFragment)TvScreenController.this.appController.getFragment()).showLandscape(landscape);
                }
            });
        }
    };

    public TvScreenController(AppController appController) {
        super(appController);
        this.padding = new Point(0.0F, 0.0F);
        // Both start at 0, so updateLayoutProgress before the first doLayout leaves the bar at x
        // 0.
        this.shownX = this.hiddenX = 0.0F;
    }

    /**
     * Child order matters: the spacer is added before the time bar because doLayout inserts the
     * inspector folder at the spacer's index. The Options listener added at the end is removed in
     * doBeforeChildrenDispose.
     */
    @Override
    protected void createChildren() {
        YoStage yoStage = this.yoStage;
        this.addChild(yoStage);
        yoStage.setVisible(true);
        this.hud = new ScrollablePanel(this);
        this.hud.name = "hud";
        this.addChild(this.hud);
        float scale = this.stage.getUiManager().dpiScale;
        this.padding.x = Config.getScreenWidth() * 0.025F;
        this.padding.y = Config.getScreenHeight() * 0.025F;
        this.gapX = 16.0F * scale;
        this.gapY = 16.0F * scale;
        this.horizontalSpacing = (int)Math.max(this.gapX, this.padding.x);
        this.verticalSpacing = (int)Math.max(this.gapY, this.padding.y);
        this.timeBarPanel = new TimeBarPanelController(this.appController);
        this.weatherStatePanel = new WeatherStatePanel(this);
        this.inspectorController = new InspectorFolderController(this);
        this.panelManager = new HudPanelManager(this);
        this.liveButton = new LiveButtonController(this);
        this.spacer = new Control();
        this.hud.addChild(this.spacer);
        this.hud.addChild(this.timeBarPanel.getView());
        this.forecastPanel = new ForecastPanelController(this.appController);
        this.hud.addChild(this.forecastPanel.getPanel());
        // The initial forecast panel shares the time bar and is set to fixed width, no side margin
        // or side fields, and a 20 dp top margin.
        ForecastPanel forecastPanel = this.forecastPanel.getInitialPanel();
        forecastPanel.init();
        forecastPanel.setTimeBar(this.timeBarPanel.getTimeBar());
        forecastPanel.isFixedWidth = true;
        forecastPanel.topMargin = (int)(20.0F * scale);
        forecastPanel.sideMargin = 0;
        forecastPanel.showSideFields = false;
        this.infoButton = new TvButton(this.appController);
        this.infoButton.setHeight(106.0F * scale);
        this.infoButton.setMinWidth(450.0F * scale);
        this.hud.addChild(this.infoButton);
        FlowLayout layout = new FlowLayout();
        layout.setGap(scale * 16.0F);
        this.buttonBar = new LayoutContainer(layout);
        this.hud.addChild(this.buttonBar);
        TextureAtlas atlas = AppContext.getInstance().uiAtlas;
        Button landscapeButton = new Button();
        landscapeButton.name = "tv-button";
        landscapeButton.init();
        landscapeButton.setIcon(new Sprite(atlas.getTexture("landscape")));
        landscapeButton.setTextStyle(this.buttonStyle());
        this.buttonBar.addChild(landscapeButton);
        // In location mode 2 the three buttons are hidden, but their listeners are still attached.
        if(this.appController.getLocationMode() == 2)
        {
            landscapeButton.setVisible(false);
        }

        landscapeButton.onAction.add(this.landscapeListener);
        Button reloadButton = new Button();
        reloadButton.name = "tv-button";
        reloadButton.init();
        reloadButton.setIcon(new Sprite(atlas.getTexture("reload")));
        reloadButton.setTextStyle(this.buttonStyle());
        this.buttonBar.addChild(reloadButton);
        if(this.appController.getLocationMode() == 2)
        {
            reloadButton.setVisible(false);
        }

        reloadButton.onAction.add(this.reloadListener);
        Button settingsButton = new Button();
        settingsButton.name = "tv-button";
        settingsButton.init();
        settingsButton.setIcon(new Sprite(atlas.getTexture("tv-settings")));
        settingsButton.setTextStyle(this.buttonStyle());
        this.buttonBar.addChild(settingsButton);
        if(this.appController.getLocationMode() == 2)
        {
            settingsButton.setVisible(false);
        }

        settingsButton.onAction.add(this.settingsButtonListener);
        this.hud.addChild(this.weatherStatePanel.getView());
        // The HUD scroller mode depends only on whether the HUD feature flag is on when the
        // children are created.
        int scrollMode = !FeatureFlags.isHudEnabled() ? 1 : 0;
        this.hud.getScroller().setMode(scrollMode);
        Options.getInstance().onChange.add(this.settingsListener);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // timeBarPanel doubles as a "children exist" marker, so a repeated call skips the
        // teardown.
        if(this.timeBarPanel != null) {
            this.forecastPanel.dispose();
            this.forecastPanel = null;
            this.timeBarPanel.dispose();
            this.timeBarPanel = null;
            this.weatherStatePanel.dispose();
            this.weatherStatePanel = null;
            this.inspectorController.dispose();
            this.panelManager = null;
            this.liveButton.dispose();
            this.liveButton = null;
            Options.getInstance().onChange.remove(this.settingsListener);
        }

        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        boolean rtl = LocaleManager.rightToLeft;
        float scale = this.stage.getUiManager().dpiScale;
        AppModel model = this.appController.getModel();
        boolean hudEnabled = FeatureFlags.isHudEnabled();
        if(this.yoStage == null) {
            Log2.warn("View, yostage missing");
        } else {
            float width = this.getWidth();
            float height = this.getHeight();
            if(width != 0.0F && height != 0.0F) {
                float top = this.verticalSpacing;
                ForecastPanel forecastPanel = this.forecastPanel.getPanel();
                boolean forecastVisible = FeatureFlags.isEnabled("forecastPanel");
                forecastPanel.setVisible(forecastVisible);
                if(forecastVisible) {
                    forecastPanel.setRoundTop(false);
                    forecastPanel.setHeight((int)Math.floor(160.0F * scale));
                    forecastPanel.setWidth(width - this.horizontalSpacing * 2);
                    forecastPanel.minCellWidth = (float)Math.floor(228.0F * scale + 20.0F * scale);
                    forecastPanel.validate();
                    forecastPanel.setX(this.horizontalSpacing);
                    forecastPanel.setY((float)Math.floor(top));
                    top += forecastPanel.getHeight();
                }

                Control timeBar = this.timeBarPanel.getTimeBar();
                boolean timeBarVisible = FeatureFlags.isEnabled("timeBar");
                timeBar.setVisible(timeBarVisible);
                this.timeBarPanel.getTimeBar().sideMargin = this.horizontalSpacing + 40.0F * scale;
                if(timeBarVisible) {
                    timeBar.setWidth(width - this.horizontalSpacing * 2);
                    timeBar.validate();
                    timeBar.setX(this.horizontalSpacing);
                    timeBar.setY((float)Math.floor(top));
                    top += timeBar.getHeight();
                }

                // At scale 1, with spacing 27, a visible 160 px forecast and a 60 px time bar, the
                // page size is 247.
                this.hud.setPageSize(top);
                float panelY = 0.0F;
                // When the HUD is disabled it is moved to -top - 1 dp, out of sight above the
                // screen, with a further 800 dp offset in debug builds.
                if(!hudEnabled) {
                    // Pushes the panel out of sight above the screen
                    panelY = (float)Math.floor(-top - 1.0F * scale);
                    if(Log2.debug) {
                        panelY -= 800.0F * scale;
                    }
                }

                this.hud.setY(panelY);
                InspectorFolder folder = this.inspectorController.getFolder();
                // The inspector folder is created on the first layout only and placed at the
                // spacer's position in the HUD.
                if(folder == null) {
                    ClassicInspector inspector = new ClassicInspector(model.getMomentModel());
                    inspector.allowClip = AppSettings.allowClip;
                    inspector.setInteractive(true);
                    TemperatureIndicator indicator = new TemperatureIndicator(model.getMomentModel());
                    folder = this.inspectorController.createFolder(inspector, indicator);
                    int index = this.hud.children.indexOf(this.spacer);
                    this.hud.addChildAt(folder, index);
                }

                if(folder != null) {
                    folder.setVisible(true);
                }

                float rightEdge = width - this.horizontalSpacing;
                boolean expandable = hudEnabled && !Restrictions.isActive();
                this.inspectorController.getTemperatureIndicator().setExpandable(expandable);
                folder.setWidth(width);
                folder.setStageHorizontalMargin(this.horizontalSpacing);
                folder.validate();
                folder.setX(0.0F);
                folder.setY(this.gapY + top);
                float folderTop = folder.getY();
                float folderBottom = folder.getHeight() + folderTop;
                // The folder view's x minus gapX is the right limit for the info flow below.
                float inspectorLeft = folder.getView().getX() - this.gapX;
                float hudBottom = !hudEnabled ? 0.0F : folderBottom;
                int folderBottomY = (int)folderBottom;
                float infoX = this.horizontalSpacing;
                float infoY = (float)Math.floor(this.gapY + top);
                Control infoView = this.infoButton;
                infoView.setVisible(true);
                infoView.validate();
                infoView.setX((float)Math.floor(infoX));
                this.infoButton.moveToY(infoY);
                // The weather panel sits one gap below the info button, the button bar one gap
                // below the weather panel, and the live button one gap below the bar.
                float weatherY = infoY + (infoView.getHeight() + this.gapY);
                float weatherX = this.horizontalSpacing;
                Control weatherView = this.weatherStatePanel.getView();
                if(weatherView != null) {
                    weatherView.setVisible(true);
                }

                weatherView.validate();
                weatherView.setX((float)Math.floor(weatherX));
                weatherView.setY(weatherY);
                float weatherBottom = weatherY + weatherView.getHeight();
                if(!rtl) {
                    int weatherBottomY = (int)(this.gapY + weatherBottom);
                }

                this.shownX = this.horizontalSpacing;
                ((LayoutContainer)this.buttonBar).validate();
                // A negative bar width puts the bar entirely past the left edge.
                this.hiddenX = -DisplayUtil.getWidth(this.buttonBar);
                float shown = this.shownX;
                float buttonBarX = !hudEnabled ? this.hiddenX : shown;
                float buttonBarY = (float)Math.floor(this.gapY + weatherBottom);
                this.buttonBar.setX((int)buttonBarX);
                this.buttonBar.setY((int)buttonBarY);
                float buttonBarBottom = buttonBarY + DisplayUtil.getHeight(this.buttonBar);
                int liveButtonTop = (int)(this.gapY + buttonBarBottom);
                float liveButtonX = this.horizontalSpacing;
                float liveButtonFlowY = (float)Math.floor(this.gapY + weatherBottom);
                Control liveButton = this.liveButton.getButton();
                if(liveButton == null) {
                    liveButton = this.liveButton.createButton();
                    this.hud.addChild(liveButton);
                }

                liveButton.validate();
                // The active x is at the left spacing, or for right-to-left layouts flush right
                // minus gapX. The inactive x is just off-screen on the matching side: minus the
                // button's width, or the full view width.
                this.liveButton.setActiveX(rtl ? (int)(this.getWidth() - liveButton.getWidth() - this.gapX) : (int)liveButtonX);
                this.liveButton.setInactiveX(rtl ? (int)this.getWidth() : -(int)liveButton.getWidth());
                this.liveButton.refreshVisibility();
                float liveButtonY = liveButtonTop;
                liveButton.setY(liveButtonY);
                float contentHeight = liveButton.getHeight() + liveButtonY + this.gapY;
                // Content height is at least the button bar's bottom even when the live button
                // ends higher.
                if(!(contentHeight > buttonBarBottom)) {
                    contentHeight = buttonBarBottom;
                }

                float flowY = 40.0F * scale + top;
                Control infoFlow = this.panelManager.infoFlow;
                if(infoFlow != null) {
                    if(infoFlow.parent == null) {
                        this.hud.addChild(infoFlow);
                    }

                    if(infoFlow.isVisible()) {
                        infoFlow.validate();
                        // The info flow is centered unless it would overlap the inspector. With
                        // width 1920 and flow width 600, centeredX is 660; if inspectorLeft is
                        // 1100, then 660 + 600 > 1100, so x becomes 500.
                        float centeredX = width / 2.0F - infoFlow.getWidth() / 2.0F;
                        // Keeps the flow left of the inspector
                        infoFlow.setX(infoFlow.getWidth() + centeredX > inspectorLeft ? inspectorLeft - infoFlow.getWidth() : centeredX);
                        infoFlow.setY((float)Math.floor(this.gapY + flowY));
                        flowY = infoFlow.getY() + infoFlow.getHeight();
                    }
                }

                Control overlayView = TimeBarPanelController.getOverlayView();
                if(overlayView != null && overlayView.isVisible()) {
                    overlayView.setX(0.0F);
                    overlayView.setY(flowY);
                    float overlayBottom = flowY + (overlayView.getHeight() + this.gapY);
                }

                this.hud.setSize(width, contentHeight);
                HudWidgets hudWidgets = this.widgets;
                // HUD widgets are created on the first layout and added to this controller, not to
                // the scrolling HUD.
                if(hudWidgets == null) {
                    hudWidgets = new HudWidgets(this.appController);
                    this.widgets = hudWidgets;
                    this.widgets.init();
                    this.addChild(hudWidgets);
                }

                if(hudWidgets != null) {
                    hudWidgets.setVisible(true);
                }

                hudWidgets.validate();
                hudWidgets.setX(this.horizontalSpacing);
                // Anchors the widgets to the bottom-left, padding.y above the bottom edge.
                hudWidgets.setY(0.0F + this.getHeight() - 0.0F - hudWidgets.getHeight() - this.padding.y);
                this.yoStage.getStageModel().getSkyModel().setScreenTopY(200.0F * scale);
                int stageHeight = (int)(this.getHeight() - 1.0F);
                // The stage fills the full width and the height minus one pixel.
                this.yoStage.setBounds(0.0F, 0.0F, width, stageHeight);
            } else {
                Log2.warn("AppTabletScreenController.afterPreload(), stage.width=" + width + ", stage.height=" + height);
            }
        }
    }

    /**
     * Progress 0 gives hiddenX and 1 gives shownX. With hiddenX -300 and shownX 48, progress 0.5
     * gives -300 + 348 × 0.5 = -126.
     */
    public void updateLayoutProgress(float progress) {
        this.buttonBar.setX(this.hiddenX + (this.shownX - this.hiddenX) * progress);
    }

    /**
     * Each button gets its own TextStyle built from the skin's medium font style.
     */
    private TextStyle buttonStyle() {
        return new TextStyle(this.stage.getUiManager().skin.getMediumFontStyle());
    }

    public TvButton getInfoButton() {
        return this.infoButton;
    }
}
