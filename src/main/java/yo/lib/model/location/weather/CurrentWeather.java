/*
 * Holds a location's current weather as a copy of its METAR source's weather and tracks when that
 * copy expires. Each METAR weather change runs update(): copy content and link, apply, re-arm the
 * one-shot expiration timer from the copied update time, then dispatch onChange. METAR load tasks
 * are gathered under one composite task, which is started and announced through onNewTask when it
 * is not yet running. A runnable posted to the dispatcher's handler waits for each METAR task to
 * finish, then completes a callback task on the location's thread. dispose detaches these
 * listeners, stops the timer, cancels and disposes the composite task, and disposes the METAR
 * source.
 */
package yo.lib.model.location.weather;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.Date;

import rs.lib.Dispatcher;
import rs.lib.event.ChangeEvent;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.Task2;
import rs.lib.task.TaskAdapter;
import rs.lib.time.DateUtils;
import rs.lib.util.Ticker;

import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

/**
 * Current weather becomes expired 3 hours after its update time
 * (8 hours when presentationSafeExpirationAge is set).
 */
public final class CurrentWeather {

    public MetarCurrentWeather metar;
    private boolean myToMergeMetarAndPws;
    public Weather weather;
    private WeatherLink myWeatherLink;
    private boolean myIsAutoUpdate;
    private boolean myIsExpired;
    private Ticker myExpirationTimer;
    private Location myLocation;
    private EventListener onMetarLoadTaskLaunch;
    private EventListener onMetarWeatherChange;
    private EventListener tickExpired;
    private CompositeTask myWeatherLoadTask;
    private EventListener onWeatherLoadFinish;
    private static final long PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 8 * 60 * 60;
	private static final long DEFAULT_EXPIRATION_AGE_SEC = 3 * 60 * 60;

    public boolean presentationSafeExpirationAge = false;

    public ChangeNotifier onChange;

    public ChangeNotifier onNewTask;



    //////////////////////
    //
    // constructor
    //
    //////////////////////

    public CurrentWeather(Location location){

        onMetarLoadTaskLaunch = new EventListener() {
            @Override
            public void onEvent(Event e) {
                Task2 t = ((NewTaskEvent)e).getTask();
                handleMetarLoadTaskLaunch(t);
            }
        };

        onMetarWeatherChange = new EventListener() {
            @Override
            public void onEvent(Event e) {
                update();
            }
        };

        tickExpired = new EventListener() {
            @Override
            public void onEvent(Event event) {
                setExpired(true);
            }
        };

        // When the composite finishes it is detached and dropped, so the next METAR launch builds
        // a fresh one.
        onWeatherLoadFinish = new EventListener() {
            @Override
            public void onEvent(Event event) {
                myWeatherLoadTask.onFinishSignal.remove(onWeatherLoadFinish);
                myWeatherLoadTask = null;
            }
        };




        myToMergeMetarAndPws = true;
        myWeatherLoadTask = null;
		myIsAutoUpdate = false;
		myIsExpired = false;
		myLocation = location;

        weather = new Weather();
        metar = new MetarCurrentWeather(location);
        metar.onNewTask.add(onMetarLoadTaskLaunch);
        metar.getWeather().onChange.add(onMetarWeatherChange);


        // This ticker's tick only sets the expired flag. updateExpired sets its real delay each
        // time it is restarted.
        myExpirationTimer = new Ticker(1000, 1);


        myExpirationTimer.onTick.add(tickExpired);

        onChange = new ChangeNotifier();
        onNewTask = new ChangeNotifier();
    }

    public void dispose () {
        metar.onNewTask.remove(onMetarLoadTaskLaunch);
        metar.getWeather().onChange.remove(onMetarWeatherChange);

        myExpirationTimer.onTick.remove(tickExpired);
        myExpirationTimer.stop();

        // A running composite task is cancelled before being disposed.
        if(myWeatherLoadTask != null) {
            if(myWeatherLoadTask.isRunning()){
                myWeatherLoadTask.cancel();
            }
            if (myWeatherLoadTask != null) {
				myWeatherLoadTask.dispose();
				myWeatherLoadTask = null;
            }
        }
        metar.dispose();
        myLocation = null;
    }

    public void onLocationChange() {
        metar.onLocationChange();
        update();
    }

    @Nullable
    @UiThread
    public WeatherLoadTask reload(boolean userRequested) {
        return metar.reload(userRequested);
    }

    /**
     * The flag is first reset and the timer stopped, then re-armed from the update time. For
     * example, with the 3-hour default and an update one hour old: age 3600 s, time left 7200 s,
     * delay 7,201,000 ms. The extra second makes the tick land just past the boundary. A null or
     * future update time leaves the weather unexpired with no timer running.
     */
    private void updateExpired() {
        setExpired(false);

        myExpirationTimer.stop();
        Date now = DateUtils.getNow();

        Weather weather = getWeather();

        Date updateTime = weather.updateTime.value;
        if (updateTime != null) {
            long updateAgeSec = (long) ((now.getTime() - updateTime.getTime()) / 1000.0f);
            if (updateAgeSec >= 0) {
            	long expirationAgeSec = presentationSafeExpirationAge? PRESENTATION_SAFE_EXPIRATION_AGE_SEC: DEFAULT_EXPIRATION_AGE_SEC;
                long timeSpanSec = expirationAgeSec - updateAgeSec;
                long timeLeftMillisec = timeSpanSec * 1000;
                if (timeLeftMillisec < 0) {
                    setExpired(true);
                } else {
                    long tickerPeriodicity = 1000;
                    long delay = timeLeftMillisec + tickerPeriodicity;
                    myExpirationTimer.setDelay(delay);
                    myExpirationTimer.setRepeatCount(1);
                    myExpirationTimer.start();
                }
            }
        }
    }

    /**
     * onChange is dispatched only when the flag actually flips.
     */
    public void setExpired(boolean value) {
        if(myIsExpired != value){
            myIsExpired = value;
            onChange.dispatch(new ChangeEvent("change", new Object()));
        }
    }

    public boolean isExpired(){
        return myIsExpired;
    }

    /**
     * Overlapping METAR loads join one composite task while it exists, each added through a
     * TaskAdapter wrapping the METAR task.
     */
    private void handleMetarLoadTaskLaunch(Task2 metarTask) {
        final  Task2 finalMetarTask = metarTask;
        if(myWeatherLoadTask == null) {
            myWeatherLoadTask = new CompositeTask();
            myWeatherLoadTask.setLabel("Current Weather load");
            myWeatherLoadTask.setName(myWeatherLoadTask.getLabel());
            myWeatherLoadTask.onFinishSignal.add(onWeatherLoadFinish);
        }

        // Watch the metar load task until it is finished

        final CallbackTask metarWatchTask = new CallbackTask();
        metarWatchTask.setName("metar watch");
        TaskAdapter metarWatchAdapter = new TaskAdapter(finalMetarTask);
        myWeatherLoadTask.add(metarWatchAdapter);
        metarWatchTask.start();

        // After the post runs, the METAR task may already be finished, so isFinished is checked
        // instead of only waiting for its finish signal.
        Dispatcher.getInstance().getHandler().post(new Runnable() {
            private EventListener onMetarTaskFinishSignal = new EventListener() {
                @Override
                public void onEvent(Event e) {
                    // This one-shot listener removes itself, and skips the rest once dispose has
                    // cleared myLocation.
                    finalMetarTask.onFinishSignal.remove(this);

                    if(myLocation != null) {
                        myLocation.getThreadController().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                onMetarTaskFinish();
                            }
                        });
                    }
                }
            };

            @Override
            public void run() {
                // If location is disposed we do not need to do anything
                if (myLocation != null){
                    if(finalMetarTask.isFinished()) {
                        myLocation.getThreadController().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                onMetarTaskFinish();
                            }
                        });
                    }
                    else {
                        finalMetarTask.onFinishSignal.add(onMetarTaskFinishSignal);
                    }
                }
            }

            private void onMetarTaskFinish() {
                metarWatchTask.done();
            }
        });

        // A composite that is already running just gains the new adapter, and no second onNewTask
        // event is sent.
        if(!myWeatherLoadTask.isRunning()){
            myWeatherLoadTask.start();

            NewTaskEvent logicTaskEvent = new NewTaskEvent(myWeatherLoadTask);
            onNewTask.dispatch(logicTaskEvent);
        }
    }

    public Weather getWeather() {
        return weather;
    }

    public boolean have() {
        return weather.have;
    }

    /**
     * Expiration is computed after copying, because it reads the update time of the freshly copied
     * weather.
     */
    private void update() {
        updateWeather();
        updateExpired();

        ChangeEvent change = new ChangeEvent("change", new Object());
        onChange.dispatch(change);
    }

    private void updateWeather() {
        weather.setContent(metar.getWeather());
        myWeatherLink = metar.getWeatherLink();
        weather.apply();
    }


    /////////////////////////
    //
    // public methods
    //
    /////////////////////////

    public void setToMergeMetarAndPws(boolean value) {
        // A real change re-runs update(), so listeners receive a change event.
        if(myToMergeMetarAndPws != value) {
            myToMergeMetarAndPws = value;
            update();
        }
    }

    public boolean getToMergeMetarAndPws() {
        return myToMergeMetarAndPws;
    }

    /**
     * The flag is stored at once. The METAR auto-updater is run through the dispatcher's thread
     * controller, and a null updater is ignored.
     */
    public void setAutoUpdate(final boolean isAutoUpdate) {
        if(myIsAutoUpdate != isAutoUpdate) {
			myIsAutoUpdate = isAutoUpdate;
			Dispatcher threadController = Dispatcher.getInstance();
			threadController.threadController.queueEvent(new Runnable () {
                public void run () {
                	WeatherUpdater autoUpdater = metar.getAutoUpdater();
                    if (autoUpdater != null) {
                        autoUpdater.run(isAutoUpdate);
                    }
                }
            });
		}
    }

    public boolean getAutoUpdate() {
        return myIsAutoUpdate;
    }


    // age of the weather update time in seconds, NaN when unknown
    public Number findAgeSec() {
        Float sec = 0.0f;
        Date from = weather.updateTime.value;
        if (null == from) {
            sec = Float.NaN;
        } else {
            Date now = DateUtils.getNow();
            sec = (now.getTime() - from.getTime()) / 1000.0f;
            if(sec < 0) {
                sec = 0f;
            }
        }
        return sec;
    }

    public String getProviderId() {
        return metar.getProviderId();
    }

	public String getDataProviderId() {
		return metar.getDataProviderId();
	}

	public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }

	@Override
	public String toString() {
		return weather.toString();
	}
}
