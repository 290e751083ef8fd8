/*
 * Builds a vertical info flow that holds the precipitation, landscape and weather state panels,
 * and keeps the host's layout in step with them. Any panel's visibility or size change runs
 * refresh, which invalidates the flow and the owner and then rechecks whether the flow may show.
 * Taps on the weather state panel open the location properties through a post to the main thread
 * controller, and horizontal or vertical swipes on the host cancel that panel's press. dispose
 * removes these listeners and disposes the panels; the panel list is null afterwards, so the
 * manager cannot be refreshed or disposed again.
 */
package yo.app.hud;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.controls.Control;
import rs.lib.display.LayoutContainer;
import rs.lib.display.layout.VerticalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.activity.MainFragment;
import yo.app.model.AppModel;
import yo.host.Host;
import yo.host.storage.HostSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherStatePanel;

public class HudPanelManager {
	private PanelHost owner;
	public Control infoFlow;
	private PrecipitationPanel precipitationPanel;
	private LandscapePanel landscapePanel;
	private WeatherStatePanel weatherStatePanel;
	private ArrayList<Control> panels = new ArrayList<>();

	public HudPanelManager(PanelHost owner) {
		this.owner = owner;
		AppModel model = owner.getApp().getModel();
		float density = owner.stage.getThemeInfo().density;

		VerticalLayout layout = new VerticalLayout();
		layout.setAlign(5);
		// Padding scales with screen density: at density 2 the flow gets 32 px on the left and
		// right and 16 px at the top and bottom.
		layout.setPaddingLeft(16 * density);
		layout.setPaddingRight(16 * density);
		layout.setPaddingTop(8 * density);
		layout.setPaddingBottom(8 * density);
		LayoutContainer infoFlow = new LayoutContainer(layout);
		infoFlow.name = "info-flow";
		this.infoFlow = infoFlow;

		precipitationPanel = new PrecipitationPanel(owner);
		this.panels.add(this.precipitationPanel.getPanel());
		landscapePanel = new LandscapePanel(owner);
		this.panels.add(this.landscapePanel);

		MomentModel momentModel = model.getMomentModel();
		weatherStatePanel = new WeatherStatePanel(momentModel);
		// Error feedback shows only when the remote config flag is on and Log2 hides neither
		// feedback nor details.
		weatherStatePanel.showWeatherErrorFeedback = Host.getInstance().getRemoteConfig().getBoolean("show_weather_error_feedback") && !Log2.hideFeedback && !Log2.hideDetails;
		weatherStatePanel.setHudReadConflict(owner.getHudReadConflict());
		weatherStatePanel.update();
		// The weather state panel is editable and gets the tap listener only when the app's
		// fragment is a MainFragment. The tap handler casts the fragment to MainFragment and
		// depends on this check.
		boolean weatherStateEditable = owner.getApp().getFragment() instanceof MainFragment;
		weatherStatePanel.setEditable(weatherStateEditable);
		if (weatherStateEditable) {
			weatherStatePanel.onAction.add(tapListener);
		}
		panels.add(weatherStatePanel);

		// Each panel reports visibility and size changes to the same two listeners, and is then
		// added to the flow in list order: precipitation, landscape, weather state.
		int count = panels.size();
		for (int i = 0; i < count; i++) {
			Control panel = panels.get(i);
			panel.onVisibleChange.add(this.visibilityListener);
			panel.onResize.add(this.resizeListener);
			this.infoFlow.addChild(panel);
		}

		// A cancelled press on the host forwards to the weather state panel so it drops its
		// pressed look. A press is cancelled when the touch turns into a drag.
		owner.getTouchInput().horizontalSwipeEvent.add(this.cancelPressListener);
		owner.getTouchInput().verticalSwipeEvent.add(this.cancelPressListener);
		
		// Sets the flow's starting visibility before any panel event arrives.
		updateVisibility();
	}

	public void dispose() {
		Control panel;
		int count = this.panels.size();
		for (int i = 0; i < count; i++) {
			panel = this.panels.get(i);
			panel.onVisibleChange.remove(visibilityListener);
			panel.onResize.remove(resizeListener);

			panel.dispose();
		}
		// The list is emptied and nulled, so a refresh or a second dispose after this point would
		// fail.
		this.panels.clear();
		this.panels = null;

		precipitationPanel = null;
		
		weatherStatePanel = null;

		landscapePanel = null;

		owner.getTouchInput().horizontalSwipeEvent.remove(this.cancelPressListener);
		owner.getTouchInput().verticalSwipeEvent.remove(this.cancelPressListener);
	}

	private EventListener tapListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			Location location = owner.getApp().getModel().getLocation();
			if (location.isGeoLocation() && location.getGeoLocationInfo().getLocationId() == null) {
				// the geo location is not resolved yet
				return;
			}
			// The tracking hit and the fragment call are posted to the main thread controller
			// rather than run inside the listener.
			Dispatcher.getInstance().mainThreadController.post(new Runnable() {

				@Override
				public void run() {
					Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("locationProperties").setLabel("tap weather state").build());
					MainFragment f = (MainFragment) owner.getApp().getFragment();
					f.openLocationProperties();
				}
			});

		}

	};

	private EventListener visibilityListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			refresh();
		}

	};

	private EventListener resizeListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			refresh();
		}

	};

	private EventListener cancelPressListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			weatherStatePanel.cancelPress();
		}
	};

	private void updateVisibility() {
		// On TV the flow always shows. Elsewhere it follows the saved info-visible setting, which
		// is read again on every refresh.
		boolean visible = Config.isTv || HostSettings.isInfoVisible();
		infoFlow.setVisible(visible);
	}

	/**
	 * Both the flow and the owner are invalidated so the layout is redone around the panel that
	 * changed. Visibility is rechecked last.
	 */
	private void refresh() {
		infoFlow.invalidate();
		owner.invalidate();

		updateVisibility();
	}
}
