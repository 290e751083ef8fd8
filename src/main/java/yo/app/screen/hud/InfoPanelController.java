/*
 * Keeps a header control in step with the app's moment model. The constructor builds the Header,
 * subscribes to model changes and fills it once. Any change to weather or location, or to
 * everything, refreshes the location name, the weather icon and the description, then invalidates
 * the header. The nested Header lays out its children in one centred row and puts the menu button
 * in a top corner. dispose() unsubscribes before disposing the view.
 */
package yo.app.screen.hud;

import rs.lib.controls.Button;
import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.display.StageThemeInfo;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.text.TextField;

import yo.app.AppController;
import yo.app.hud.WeatherIcon2;
import yo.lib.AppContext;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;

/**
 * The HUD's header (portrait): the location name on a button (its tap opens the locations), beside
 * it the weather icon with the temperature and the weather description; at the top right (left in
 * right-to-left locales) the menu button, where the overflow menu opens.
 */
public class InfoPanelController {
	private MomentModel myMomentModel;
	private Header myView;

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MomentModelDelta d = (MomentModelDelta) ((DataEvent) event).data;
			// Other deltas are ignored, so the header is not refreshed by changes it does not
			// show.
			if (d.all || d.weather || d.location != null) update();
		}
	};

	public InfoPanelController(AppController app) {
		myMomentModel = app.getModel().getMomentModel();
		myView = new Header(myMomentModel);
		myMomentModel.onChange.add(onMomentModelChange);
		// Filled once here, since the listener only reacts to later changes.
		update();
	}

	public void dispose() {
		// Removed first, so no change reaches update() once myView is gone.
		myMomentModel.onChange.remove(onMomentModelChange);
		myView.dispose();
		myView = null;
	}

	public Control getView() {
		return myView;
	}

	public Button getLocationButton() {
		return myView.locationButton;
	}

	public Button getMenuButton() {
		return myView.menuButton;
	}

	private void update() {
		LocationInfo info = myMomentModel.location.getInfo();
		// A missing location info gives the button a null text.
		myView.locationButton.setText(info == null ? null : info.getName());
		myView.icon.update();
		myView.descriptionTxt.setText(WeatherUtil.formatDescription(myMomentModel.weather));
		myView.invalidate();
	}

	private static class Header extends Control {
		Button locationButton;
		Button menuButton;
		WeatherIcon2 icon;
		TextField descriptionTxt;

		Header(MomentModel momentModel) {
			name = "infoPanel";
			locationButton = new Button();
			locationButton.getLabel().name = "locationName";
			addChild(locationButton);
			icon = new WeatherIcon2(momentModel);
			addChild(icon);
			descriptionTxt = new TextField(null);
			descriptionTxt.name = "description";
			addChild(descriptionTxt);
			menuButton = new Button();
			menuButton.name = "menuButton";
			menuButton.setIcon(AppContext.getInstance().uiAtlas.getTexture("menu"));
			addChild(menuButton);
		}

		@Override
		protected void doLayout() {
			StageThemeInfo theme = stage.getThemeInfo();
			float pad = 8 * stage.getUiManager().dpiScale;
			locationButton.fontStyle = theme.fonts.getFont();
			descriptionTxt.setFontStyle(theme.fonts.getFont());
			int color = theme.getColor("color");
			locationButton.getLabel().setColor(color);
			descriptionTxt.setColor(color);
			// An unset (NaN) width counts as 0.
			float width = Float.isNaN(myWidth) ? 0 : myWidth;
			locationButton.validate();
			icon.validate();
			// One row, centred, so the header keeps the height the screen gives it.
			float rowHeight = Math.max(locationButton.getHeight(), Math.max(icon.getHeight(), descriptionTxt.getHeight()));
			// A height set by the screen is kept; otherwise the height is the row height plus pad
			// above and below.
			float height = Float.isNaN(myHeight) ? rowHeight + 2 * pad : myHeight;
			// Centres the row, counting pad between each pair of items. With width 360, pad 8 and
			// widths 100, 82 and 60: (360 - 242 - 16) / 2 = 51.
			float x = (float) Math.floor((width - locationButton.getWidth() - icon.getWidth() - descriptionTxt.getWidth() - 2 * pad) / 2);
			DisplayObject[] row = {locationButton, icon, descriptionTxt};
			for (DisplayObject c : row) {
				c.setX(x);
				// Each item is centred vertically in the header's height.
				c.setY((float) Math.floor((height - c.getHeight()) / 2));
				x += c.getWidth() + pad;
			}
			// in the corner the menu opens from
			menuButton.validate();
			// In right-to-left locales the button mirrors to the left edge.
			menuButton.setX(LocaleManager.rightToLeft ? pad : width - pad - menuButton.getWidth());
			menuButton.setY(pad);
			setSizeInternal(width, height, false);
		}
	}
}
