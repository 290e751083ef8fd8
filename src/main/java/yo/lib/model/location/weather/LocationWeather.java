/*
 * Pairs a CurrentWeather and a ForecastWeather for one location. Their changes are merged into one
 * pending LocationWeatherDelta, sent out by apply, and their load tasks are gathered into one
 * CompositeTask announced through onNewTask.
 */
package yo.lib.model.location.weather;

import android.support.annotation.UiThread;

import rs.lib.event.ChangeEvent;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventTarget;
import rs.lib.task.CompositeTask;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.Task2;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

public class LocationWeather extends EventTarget {
    public Location location;
    public CurrentWeather current;
    public ForecastWeather forecast;
    public ChangeNotifier onChange;
    public ChangeNotifier onNewTask;

    private EventListener onCurrentTaskLaunch = new EventListener() {
        @Override
        public void onEvent(Event event) {
            NewTaskEvent e = (NewTaskEvent) event;
            handleWeatherLoadTaskLaunch(e.getTask());
        }
    };
    /**
     * Marks the current part changed and sends the delta at once; the forecast listener below does
     * the same for forecast.
     */
    private EventListener onCurrentChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            requestDelta().current = true;
            apply();
        }
    };
    private EventListener onForecastTaskLaunch = new EventListener() {
        @Override
        public void onEvent(Event event) {
            NewTaskEvent e = (NewTaskEvent) event;
            handleWeatherLoadTaskLaunch(e.getTask());
        }
    };
    private EventListener onForecastChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            requestDelta().forecast = true;
            apply();
        }
    };
    private CompositeTask myWeatherLoadTask = null;
    private LocationWeatherDelta myDelta = null;
    /**
     * Clears the composite when it finishes, so the next launch builds a new one.
     */
    private EventListener onWeatherLoadFinish = new EventListener() {
        @Override
        public void onEvent(Event event) {
            myWeatherLoadTask.onFinishSignal.remove(onWeatherLoadFinish);
            myWeatherLoadTask = null;
        }
    };

    public LocationWeather(Location location) {
        this.location = location;
        current = new CurrentWeather(location);
        current.onNewTask.add(onCurrentTaskLaunch);
        current.onChange.add(onCurrentChange);
        forecast = new ForecastWeather(location);
        forecast.onNewTask.add(onForecastTaskLaunch);
        forecast.onChange.add(onForecastChange);
        onChange = new ChangeNotifier();
        onNewTask = new ChangeNotifier();
    }

    public void dispose() {
        current.onNewTask.remove(onCurrentTaskLaunch);
        current.onChange.remove(onCurrentChange);
        current.dispose();
        current = null;

        forecast.onNewTask.remove(onForecastTaskLaunch);
        forecast.onChange.remove(onForecastChange);
        forecast.dispose();
        forecast = null;
    }

    /**
     * Marks everything changed but does not call apply, so the caller must send the delta.
     */
    public void onLocationSwitch() {
        current.onLocationChange();
        forecast.onLocationChange();
        requestDelta().all = true;
    }

    public void onLocationInfoChange(LocationInfoDelta infoDelta) {
        // A landscape-only info change leaves the weather data alone.
        if (infoDelta.landscape) return;
        current.onLocationChange();
        forecast.onLocationChange();
        requestDelta().all = true;
    }

    /**
     * Tasks launched while the composite runs join it; onNewTask fires only when the composite is
     * started, not when a task joins a running one.
     */
    private void handleWeatherLoadTaskLaunch(Task2 task) {
       if (myWeatherLoadTask == null) {
           myWeatherLoadTask = new CompositeTask();
           myWeatherLoadTask.setLabel("Location Weather load");
           myWeatherLoadTask.setName(myWeatherLoadTask.getLabel());
           myWeatherLoadTask.onFinishSignal.add(onWeatherLoadFinish);
       }
        myWeatherLoadTask.add(task, true, null);
        if (!myWeatherLoadTask.isRunning()) {
            myWeatherLoadTask.start();
            // start may finish synchronously and let onWeatherLoadFinish clear the field, so the
            // event is sent only if the composite still exists.
            if (myWeatherLoadTask != null) {
                NewTaskEvent e = new NewTaskEvent(myWeatherLoadTask);
                onNewTask.dispatch(e);
            }

        }
    }

    @UiThread
    public void reload(boolean forceUpdate) {
        current.reload(forceUpdate);
        forecast.reload(forceUpdate);
    }

    public LocationWeatherDelta requestDelta() {
        if (myDelta == null) {
            myDelta = new LocationWeatherDelta();
        }
        return myDelta;
    }

    /**
     * The pending delta is cleared before dispatch, so listeners that call requestDelta start a
     * fresh one.
     */
    public void apply() {
        if (myDelta != null) {
            ChangeEvent e = new ChangeEvent("change", myDelta);
            myDelta = null;
            onChange.dispatch(e);
        }
    }


    public LocationWeatherDelta getDelta () {
        return myDelta;
    }

    public Task2 getWeatherLoadTask() {
        return myWeatherLoadTask;
    }
}
