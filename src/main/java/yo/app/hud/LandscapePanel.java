/*
 * Shows landscape status in the HUD. An error line appears when the landscape failed to load or
 * has a content error, and a preview panel with Select and Cancel buttons appears while the stage
 * is in landscape preview mode. updatePanels rebuilds this state from the stage and runs when the
 * panel joins a stage, when the stage swaps landscapes, when the current landscape's content error
 * changes, and after Select changes the landscape or Cancel is pressed. The content error listener
 * moves from the old landscape to the new one on each swap. The whole panel hides when there is
 * neither an error nor a preview.
 */
package yo.app.hud;

import rs.lib.Config;
import rs.lib.display.LayoutContainer;
import rs.lib.display.StageThemeInfo;
import rs.lib.controls.Button;
import rs.lib.display.layout.HorizontalLayout;
import rs.lib.display.layout.VerticalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.util.StringUtils;
import yo.app.AppController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.LandscapeChangeEvent;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

public class LandscapePanel extends LayoutContainer {
	private PanelHost context;
	private Landscape landscape;
	private LayoutContainer previewPanel;
	private Button errorPanel;

	public LandscapePanel(PanelHost context) {
		super(createLayout());
		this.context = context;
		name = "landscapePanel";
		// Stays hidden until updatePanels finds an error or a preview.
		setVisible(false);
		StageThemeInfo stageThemeInfo = context.stage.getThemeInfo();

		// The error line is a non-interactive button used as a small-font label. It is created
		// once and afterwards only shown, hidden or given new text.
		Button panel = new Button();
		panel.setInteractive(false);
		panel.init();
		panel.getStyle().setFontStyle(stageThemeInfo.fontStyles.getSmall());
		panel.setVisible(false);
		addChild(panel);
		errorPanel = panel;

		YoStage stage = this.context.yoStage;
		stage.onLandscapeChange.add(landscapeChangeListener);
		// Keeps the subscribed landscape so doDispose unsubscribes from that same object, even
		// after swaps.
		this.landscape = stage.getLandscape();
		this.landscape.onContentErrorChange.add(this.contentErrorListener);
	}

	@Override
	public void doDispose() {
		context.yoStage.onLandscapeChange.remove(landscapeChangeListener);
		landscape.onContentErrorChange.remove(contentErrorListener);
		this.landscape = null;
		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		updatePanels();
	}

	private static VerticalLayout createLayout() {
		VerticalLayout layout = new VerticalLayout();
		layout.setAlign(5);
		return layout;
	}

	private void updatePanels() {
		YoStage stage = context.yoStage;

		Landscape landscape = stage.getLandscape();
		float density = context.stage.getThemeInfo().density;
		// A stage load error takes precedence over the landscape's own content error, so only one
		// message is shown.
		Exception error = stage.getLandscapeLoadError();
		if (error == null) error = landscape.getContentError();
		boolean hasError = error != null;

		errorPanel.setVisible(hasError);
		if (hasError) {
			// Caps the text width at the screen width minus 40 dp so the message wraps: at density
			// 2 on a 1080 px screen the cap is 1000 px.
			errorPanel.getTextField().setMaxWidth(Config.getScreenWidth() - density * 40); // shrink
			String text = LocaleManager.translate("Landscape") + " - " + LocaleManager.translate("Error") + "\n"
					+ LocaleManager.translate(error.getMessage());
			errorPanel.setText(text);
		}

		boolean preview = stage.landscapePreview;
		boolean visible = hasError || preview;
		// The preview panel is built the first time preview mode is seen and then reused. Later
		// passes only toggle its visibility.
		if (preview && this.previewPanel == null) {
			this.previewPanel = createPreview();
			
			this.addChild(this.previewPanel);
		}
		if (this.previewPanel != null) this.previewPanel.setVisible(preview);

		this.setVisible(visible);
		// invalidate followed by apply lays the container out at once with the new visibility of
		// its children.
		this.invalidate();
		this.apply();
	}

	private LayoutContainer createPreview() {
		StageThemeInfo stageThemeInfo = context.stage.getThemeInfo();
		float density = stageThemeInfo.density;
		VerticalLayout layout = new VerticalLayout();
		// Gaps scale with density, so they are 80 px at density 2.
		layout.setGap(40 * density);
		layout.setAlign(5);
		LayoutContainer panel = new LayoutContainer(layout);

		// title
		Button label = new Button();
		label.setInteractive(false);
		label.init();
		label.setText(LocaleManager.translate("Landscape") + " - " + LocaleManager.translate("Preview"));
		label.apply();
		panel.addChild(label);

		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setGap(40 * density);
		buttonLayout.setAlign(2);
		LayoutContainer buttonPanel = new LayoutContainer(buttonLayout);
		panel.addChild(buttonPanel);

		Button selectButton = new Button();
		selectButton.init();
		selectButton.setText(LocaleManager.translate("Select"));
		buttonPanel.addChild(selectButton);
		selectButton.onClick.add(this.selectListener);
		
		Button cancelButton = new Button();
		cancelButton.init();
		cancelButton.setText(LocaleManager.translate("Cancel"));
		buttonPanel.addChild(cancelButton);
		cancelButton.onClick.add(this.cancelListener);
		
		buttonPanel.apply();
		return panel;
	}

	private EventListener landscapeChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LandscapeChangeEvent e = (LandscapeChangeEvent) event;
			// Moves the content error listener to the new landscape so that errors from the
			// replaced landscape no longer update this panel.
			e.oldLandscape.onContentErrorChange.remove(contentErrorListener);
			e.newLandscape.onContentErrorChange.add(contentErrorListener);
			landscape = e.newLandscape;
			updatePanels();
		}
	};
	
	private EventListener contentErrorListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updatePanels();
		}
	};
	
	private EventListener selectListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// When the location's saved landscape id already matches the one shown, nothing
			// happens and preview mode stays on. Otherwise the shown id is written to the location
			// info, the location manager is invalidated and applied, and preview mode ends.
			Location location = context.getApp().getModel().getLocation();
			LocationInfo locationInfo = location.getInfo();
			String defaultLandscapeId = locationInfo.getLandscapeString();
			YoStage stage = context.yoStage;
			String currentLandscapeId = stage.getLandscape().info.getLandscapeString();
			boolean same = StringUtils.equal(defaultLandscapeId, currentLandscapeId);
			if (!same) {
				locationInfo.setLandscapeString(currentLandscapeId);
				locationInfo.apply();
				LocationManager locationManager = location.getLocationManager();
				locationManager.invalidate();
				locationManager.apply();
				stage.landscapePreview = false;
				updatePanels();
			}
			
		}
	};
	
	private EventListener cancelListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			YoStage stage = context.yoStage;
			AppController appController = context.getApp();
			// Reverts the stage to the location's saved landscape, then leaves preview mode and
			// refreshes, which hides the preview panel.
			appController.selectLandscape(appController.getModel().getLocation().getInfo().getLandscapeString(), false);
			stage.landscapePreview = false;
			updatePanels();
		}
	};
}
