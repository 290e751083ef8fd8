/*
 * Shows how long ago the weather was updated and refreshes that label about once a minute. The
 * refresh follows the weather's age in seconds and stops when no age is known.
 */
package yo.widget;

import android.widget.RemoteViews;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Ticker;

import yo.app.R;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class WeatherUpdateWidget extends WidgetRenderer {
	
	private Ticker timer;

    public WeatherUpdateWidget(WidgetController controller) {
        super(controller);
        timer = new Ticker(1000L);
    }

    @Override
    public void onStart() {
		timer.onTick.add(refreshListener);
    }
	
	@Override
	public void onStop() {
		timer.onTick.remove(refreshListener);
		timer.stop();
    }

    @Override
    protected void fillViews(RemoteViews views) {
        updateWeatherTime(views);
        scheduleWeatherUpdate();
    }

	private void scheduleWeatherUpdate() {
        Weather weather = controller.getModel().getMomentModel().weather;
		timer.stop();

		long weatherAge = WeatherUtil.getWeatherAgeSec(weather);
		// An age of -1 means no weather time, so no refresh is scheduled and the timer stays
		// stopped.
		if (weatherAge == -1) return;

		// schedule update for next minute
		long seconds = 60 - weatherAge % 60 + 1;
		long ms = seconds * 1000L;
		timer.setDelay(ms);
		timer.start();	
	}

	private void updateWeatherTime(RemoteViews views) {
        String weatherTime = WeatherUtil.formatUpdateTime(controller.getModel().getMomentModel().weather);
        views.setTextViewText(R.id.update_time, weatherTime);
	}


	private EventListener refreshListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			controller.requestUpdate();
			scheduleWeatherUpdate();
		}};

}
