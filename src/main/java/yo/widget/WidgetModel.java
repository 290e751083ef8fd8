/*
 * Builds the per-widget data a controller reads. It creates its own Location set to the widget's
 * saved location id, and tells the current-weather and forecast auto-updaters whether connection
 * detection is supported. A MomentModel over that location supplies the weather and the time.
 * dispose releases the moment before the location it uses, and both fields are null afterwards.
 */
package yo.widget;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;

import rs.lib.Config;

public class WidgetModel {
    protected WeatherIconPicker iconPicker;
    private WidgetState widgetInfo;
    private Location location;
    private MomentModel moment;

    public WidgetModel(WidgetState widgetState) {
        this.widgetInfo = widgetState;
        location = new Location(Host.getInstance().getAppSettings().getLocationManager(), "Widget");
        location.setLocationId(widgetState.locationId);
        location.weather.current.presentationSafeExpirationAge = true;
        boolean connectionDetectionSupported = Config.isConnectionDetectionSupported();
        location.weather.current.metar.getAutoUpdater().setConnectionDetectionSupported(connectionDetectionSupported);
        location.weather.forecast.getAutoUpdater().setConnectionDetectionSupported(connectionDetectionSupported);

        moment = new MomentModel(location, "widget model, id=" + widgetState.id);
        // Applied once, so the model holds the weather the location already has.
        moment.apply();
        iconPicker = new WeatherIconPicker();
    }

    public void dispose () {
        moment.dispose();
        moment = null;
        location.dispose();
        location = null;
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel () {
        return moment;
    }

    public WidgetState getWidgetInfo () {
        return widgetInfo;
    }

    public WeatherIconPicker getIconPicker() {
        return iconPicker;
    }

}
