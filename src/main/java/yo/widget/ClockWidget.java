/*
 * Keeps a home-screen clock widget showing the local time of the controller's moment, with an
 * AM/PM label only when the time format yields one. Between onStart and onStop, a Ticker fires
 * just after each minute boundary; each tick asks the controller for an update and schedules the
 * next tick. A change of time format also requests an update.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormats;
import rs.lib.util.Ticker;

import yo.app.R;

public class ClockWidget extends WidgetRenderer {
	
	private Ticker timer;

    public ClockWidget(WidgetController controller) {
        super(controller);
    }

    @Override
    public void onStart() {
		// The timer exists only between onStart and onStop. fillViews and tickListener treat null
		// as meaning the widget is stopped.
		timer = new Ticker(1000L);
		timer.onTick.add(tickListener);

		Dispatcher.geti().onTimeFormatChange.add(refreshListener);

    }
	
	@Override
	public void onStop() {
		timer.onTick.remove(tickListener);
		Dispatcher.geti().onTimeFormatChange.remove(refreshListener);
		timer.stop();
		timer = null;	
    }


    @Override
    protected void fillViews(RemoteViews views) {
		// A stopped widget still gets no clock text here, and no tick is scheduled.
		if (timer != null) {
			updateClock(views);
			scheduleNextTick();
		}
    }


    private void updateClock(RemoteViews views) {
        Moment moment = controller.getModel().getMomentModel().moment;
        TimeFormats timeFormats = Dispatcher.geti().getTimeFormats();
        Date date = moment.getLocalTime();
        String text = timeFormats.formatTime(date, false, false);
        views.setTextViewText(R.id.clock, text);
        
        String ampm = timeFormats.formatAmPm(date);
        // An empty AM/PM string hides that view with GONE, so it takes no room in the layout.
        boolean hasAmpm = !"".equals(ampm);
        views.setViewVisibility(R.id.ampm, hasAmpm ? View.VISIBLE : View.GONE);
        if (hasAmpm) views.setTextViewText(R.id.ampm, ampm);
        
        // Pushes the filled views to the home screen for this widget's id.
        AppWidgetManager.getInstance(controller.getContext()).updateAppWidget(controller.getModel().getWidgetInfo().id, views);
        if (Log2.debug) Log2.log("ClockController, updated with text: " + text);
	}


	private void scheduleNextTick() {
        Moment moment = controller.getModel().getMomentModel().moment;
		// The timer is stopped before the live check. A moment that is not live therefore leaves
		// the timer idle, and the clock stays on the shown time.
		timer.stop();
		if (!moment.isLive()) return;

		Date date = moment.getLocalTime();
		// The delay runs to 100 ms past the next minute. At 12:00:42.300: seconds = 18, msToNextSecond =
		// 700, ms = 700 + 100 + 17000 = 17800, so it fires at 12:01:00.100.
		long seconds = 60 - date.getSeconds();
		long msToNextSecond = 1000L - (date.getTime() % 1000L);
		long ms = msToNextSecond + 100 + (seconds-1)*1000;
		timer.setDelay(ms);
		timer.start();	
	}

	private EventListener refreshListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			controller.requestUpdate();
		}};
	
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Ignores a tick that arrives after onStop cleared the timer.
			if (timer != null) {
				controller.requestUpdate();
                scheduleNextTick();
			}
		}};

	
}
