/*
 * Tracks the local day of one Moment: the constructor records the starting day and subscribes to
 * moment changes and a one-minute ticker, and both listeners lead into check(), which first
 * matches the ticker to the moment's live state and then compares epoch days. dispose() detaches
 * both listeners and disposes the ticker.
 */
package rs.lib.time;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Ticker;

/**
 * Dispatches dateChanged when the local day of a moment changes: when the moment is moved to
 * another day, or when a live moment passes local midnight (checked once a minute).
 */
public class DateChangeMonitor {
    public ChangeNotifier dateChanged = new ChangeNotifier();

    private Moment myMoment;
    private long myDay;
    private Ticker myTicker;

    private EventListener onMomentChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            check();
        }
    };

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            check();
        }
    };

    public DateChangeMonitor(Moment moment) {
        myMoment = moment;
        // Taken from the local time, so a time zone change alone can move the moment to another
        // day.
        myDay = DateUtils.epochDay(moment.getLocalTime());
        myTicker = new Ticker(60000);
        myTicker.onTick.add(onTick);
        moment.onChange.add(onMomentChange);
        updateTicker();
    }

    public void dispose() {
        myMoment.onChange.remove(onMomentChange);
        myTicker.onTick.remove(onTick);
        myTicker.dispose();
    }

    private void check() {
        // Runs before the day test, so turning live on or off starts or stops the polling even
        // when the day is unchanged.
        updateTicker();
        long day = DateUtils.epochDay(myMoment.getLocalTime());
        if (day == myDay) return;
        myDay = day;
        dateChanged.dispatch(new Event("dateChanged"));
    }

    private void updateTicker() {
        if (myMoment.isLive()) {
            if (!myTicker.isRunning()) myTicker.start();
        } else {
            myTicker.stop();
        }
    }
}
