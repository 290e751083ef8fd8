/*
 * Shows a widget date built from the short weekday, day of month and short month, joined in the
 * order the current language needs. A Ticker created with the widget fires just after the next
 * local midnight. Each tick requests an update and schedules the following day, but only while the
 * moment is live.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.DateNames;
import rs.lib.locale.LocaleManager;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.util.Ticker;

import yo.app.R;

public class DateWidget extends WidgetRenderer {
	
	private Ticker timer;

    public DateWidget(WidgetController controller) {
        super(controller);
        // The timer only starts from scheduleNextDay, so nothing ticks until fillViews first runs.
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
		updateDate(views);
		scheduleNextDay();
    }

	private void updateDate(RemoteViews views) {
        Moment moment = controller.getModel().getMomentModel().moment;
        Date date = moment.getLocalTime();
        // Date.getDay() gives 0 to 6 from Sunday, and getMonth() gives 0 to 11; both index the
        // name lists.
        String dayOfWeek = (String) DateNames.getVeryShortWeekdays().get(date.getDay());
        String dayOfMonth = "" + date.getDate();
        String month = (String) DateNames.getShortMonths().get(date.getMonth());
        String text = DateUtils.joinDateParts(dayOfWeek, month, dayOfMonth, LocaleManager.getLanguage(LocaleManager.getLocale()));
        views.setTextViewText(R.id.date, text);
        AppWidgetManager.getInstance(controller.getContext()).updateAppWidget(controller.getModel().getWidgetInfo().id, views);
	}


	private void scheduleNextDay() {
        Moment moment = controller.getModel().getMomentModel().moment;
		timer.stop();
		if (!moment.isLive()) return;

		Date date = moment.getLocalTime();
		// The time is shifted by timezoneOffset minutes, and the rest of the day plus 100 ms is
		// the delay. With an offset of 0 at 18:00:00.000 in epoch time, the remainder is 64800000,
		// so ms = 21600100.
		long ms = 86400000L - (date.getTime() - DateUtils.timezoneOffset * 60000L) % 86400000L + 100L;
		timer.setDelay(ms);
		timer.start();	
	}
	
	private EventListener refreshListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			controller.requestUpdate();
			// Rescheduling here keeps a daily chain going even if the update does not reach
			// fillViews.
			scheduleNextDay();
		}};
	
}
