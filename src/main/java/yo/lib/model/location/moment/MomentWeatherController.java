/*
 * Works out the weather shown for a moment model's time and writes it into a Weather object passed
 * in by the caller. The source is the location's current observation, a forecast point, or a blend
 * of the two. Listeners on the location, the moment and an optional debug Weather only mark the
 * result invalid and flag a weather delta on the host. apply() then recomputes once until the next
 * invalidation. The recompute order is fixed: choose a source, let fields the debug Weather
 * provides override it, then call myWeather.apply(). Listeners attach only after setEnabled(true),
 * which needs the location's weather to be non-null.
 */
package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.LoadError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.DateUtils;
import rs.lib.util.StringUtils;

import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Clouds;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;

public class MomentWeatherController {
	private MomentModel myHost;
	private Weather myWeather;
	private EventListener onLocationChange;
	private EventListener onMomentChange;
	private EventListener onLocationWeatherTaskLaunch;
	private EventListener onDebugWeatherChange;

	/**
	 * False means myWeather no longer matches the host's location, moment or debug settings. It
	 * starts false, so the first apply() always computes.
	 */
	private boolean myIsValid;
	private boolean myIsEnabled;
	private Weather myDebugWeather;
	private int myLimitedDaysCount;

	public MomentWeatherController(MomentModel host, Weather weather) {
		myIsValid = false;
		myIsEnabled = false;
		myLimitedDaysCount = -1;
		onLocationChange = new EventListener() {
			public void onEvent(Event event) {
				invalidate();
			}
		};
		// A moment change also flags the host's moment delta, besides invalidating the weather.
		onMomentChange = new EventListener() {
			public void onEvent(Event event) {
				myHost.requestDelta().moment = true;
				invalidate();
			}
		};
		onLocationWeatherTaskLaunch = new EventListener() {
			public void onEvent(Event event) {
				// intentionally empty
			}
		};
		onDebugWeatherChange = new EventListener() {
			public void onEvent(Event event) {
				invalidate();
			}
		};
		myHost = host;
		myWeather = weather;
	}

	/**
	 * Disabling first takes the listeners off the host's location and moment while those
	 * references are still usable.
	 */
	public void dispose() {
		setEnabled(false);
		myWeather = null;

		if (myDebugWeather != null) {
			myDebugWeather.onChange.remove(onDebugWeatherChange);
			myDebugWeather = null;
		}
	}

	/**
	 * Does nothing when the state is unchanged. Enabling subscribes to location, location-weather
	 * task and moment events, then invalidates so the next apply() recomputes. If the host
	 * location has no weather, a RuntimeException is thrown.
	 */
	public void setEnabled(boolean value) {
		if (myIsEnabled == value) {
			return;
		}

		myIsEnabled = value;
		if (myHost.location.weather == null) {
			throw new RuntimeException("myHost.location.weather is null");
		}
		if (!value) {
			myHost.location.onChange.remove(onLocationChange);
			myHost.location.weather.onNewTask.remove(onLocationWeatherTaskLaunch);

			myHost.moment.onChange.remove(onMomentChange);
		}
		else {
			myHost.location.onChange.add(onLocationChange);
			myHost.location.weather.onNewTask.add(onLocationWeatherTaskLaunch);
			myHost.moment.onChange.add(onMomentChange);

			invalidate();
		}
	}

	public void invalidate() {
		myIsValid = false;
		myHost.requestDelta().weather = true;
	}

	/**
	 * Only recomputes when something invalidated the result, so repeated calls without changes
	 * cost nothing.
	 */
	public void apply() {
		if (!myIsValid) {
			update();
			myIsValid = true;
		}
	}

	private void update() {
		updateWeather();
		debugOverrideWeather();
		myWeather.apply();
	}

	/**
	 * A live moment, or a past moment within the current-weather advantage radius, shows current
	 * weather. An older past moment is cleared. For future moments, inside the radius the result
	 * is current weather or a current-to-forecast blend; beyond it the result is the matching
	 * forecast point, current weather when the moment precedes all forecast points, or cleared.
	 */
	private void updateWeather() {
		LocationWeather locationWeather = myHost.location.weather;
		Date m = myHost.moment.getDate();
		Date now = DateUtils.getNow();


		Date momentStart = myHost.moment.getLocalDate();
		Date momentEnd = myHost.moment.getLocalTime();
		// -1 disables the limit entirely. Otherwise the flag is set once DateUtils.daysBetween of
		// the moment's local time and local date reaches the count.
		myWeather.setLimited(myLimitedDaysCount == -1 ? false : DateUtils.daysBetween(momentEnd, momentStart) >= myLimitedDaysCount);

		if (myHost.moment.isLive()) {
			reflectCurrent();
		}
		else {
			// This is the moment's offset from now in hours, positive for the future. For example,
			// a moment 90 minutes ahead gives 1.5 and one 30 minutes ago gives -0.5.
			float howOld = (m.getTime() - now.getTime()) / 1000.0f / 60 / 60;
			if(howOld <= 0){
				if(Math.abs(howOld)< Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS){
					reflectCurrent();
				}
				else{
					myWeather.clear();
				}
			}
			else {
				ForecastWeather forecast = locationWeather.forecast;

				WeatherPoint weatherPointFor = forecast.findForecastPointForGmt(m);

				float advRadius = Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
				float advTransition = Weather.DEFAULT_CLOUD_TRANSITION_TIME_HOURS;

				if (Math.abs(howOld) < advRadius) {
					// current weather is very close
					if (weatherPointFor == null) {
						reflectCurrent();
					}
					else {
						// Before advBoundary hours ahead, current weather wins outright. Between
						// advBoundary and advRadius it fades toward the forecast point.
						float advBoundary = advRadius - advTransition;
						if (howOld < advBoundary) {
							// more advantage for current weather
							reflectCurrent();
						}
						else {
							long weatherStart = m.getTime();
							long dayStart = (long) (now.getTime() + 1000 * 60 * 60 * advBoundary);
							long weatherEnd = (long) (now.getTime() + 1000 * 60 * 60 * advRadius);
							long weatherTotalTime = weatherEnd - dayStart;
							// i is the moment's position inside the fade window of advTransition
							// hours, running 0 to 1. With radius R and transition T, a moment R -
							// T/2 hours ahead gives i = 0.5. forecastTime is the window length in
							// minutes, T * 60, which interpolateWeather uses for its cloud timing.
							float i = (float)(weatherStart - dayStart) / (float)weatherTotalTime;
							long forecastTime = (long)(weatherTotalTime / (60.0 * 1000));
							interpolateBetweenCurrentAndForecast(i, weatherPointFor, forecastTime);
						}
					}
				}
				else {
					WeatherPoint firstForecastPoint = null;
					if(forecast.forecastPoints.size() != 0){
						firstForecastPoint = forecast.forecastPoints.get(0);
					}
					// A moment past the radius but before the first forecast point starts still
					// shows current weather rather than nothing.
					boolean isAheadOfAvailableForecast = weatherPointFor == null && firstForecastPoint != null && m.getTime() < firstForecastPoint.getStart().getTime();
					if (isAheadOfAvailableForecast) {
						reflectCurrent();
					}
					else {
						// Without usable forecast data, or without a point covering the moment,
						// the weather is cleared rather than left stale.
						if (forecast.have()) {
							if (weatherPointFor != null) {
								reflectForecast(m, weatherPointFor);
							}
							else {
								myWeather.clear();
							}
						}
						else {
							myWeather.clear();
						}
					}
				}
			}
		}
	}

	private void interpolateBetweenCurrentAndForecast(float i, WeatherPoint weatherPointFor, long forecastTime) {
		// myWeather is first filled with current values, then blended in place toward the forecast
		// point's weather.
		reflectCurrent();
		Weather forecastWeather = weatherPointFor.getWeather();
		interpolateWeather(i, myWeather, forecastWeather, forecastTime);
	}

	private void reflectCurrent() {
		CurrentWeather currentWeather = myHost.location.weather.current;
		myWeather.setContent(currentWeather.getWeather());
        myWeather.setExpired(currentWeather.isExpired());
		myWeather.setSource("current");
        myWeather.providerId = currentWeather.getDataProviderId();
        myWeather.link = currentWeather.getWeatherLink();
	}  
    
    /**
     * A forecast load error is copied into the weather when present, while the point's content is
     * still shown. When the point has a successor, values are blended across the point's span. For
     * a point from 12:00 to 15:00 and a moment at 13:30, i = 0.5 and minDelta = 180 minutes.
     */
    private void reflectForecast(Date m, WeatherPoint weatherPointFor) {

        ForecastWeather forecast = myHost.location.weather.forecast;

        LoadError error = forecast.error;
        if (null != error) {
            myWeather.setError(error.getId(), error.getMessage());
        }

        myWeather.setContent(weatherPointFor.getWeather());
        myWeather.setExpired(false);
        myWeather.updateTime.value = forecast.getUpdateTime();
        myWeather.setSource("forecast");
        myWeather.providerId = forecast.getDataProviderId();
        myWeather.link = forecast.getWeatherLink();

        if(weatherPointFor.getNext() != null){
            long total = weatherPointFor.getEnd().getTime() - weatherPointFor.getStart().getTime();
            long delta = m.getTime() - weatherPointFor.getStart().getTime();
            float i = (float)delta/(float)total;
            Weather nextWeather = weatherPointFor.getNext().getWeather();
            interpolateWeather(i, myWeather, nextWeather, (long)(total/(60.0*1000)));
        }
    }

    /**
     * Temperature, wind, pressure and humidity move linearly by i from current toward next.
     * Visibility and clouds change only within the last 40 minutes of the minDelta-minute span.
     */
    private void interpolateWeather(float i, Weather current, Weather next, long minDelta) {
        current.temperature.interpolate(next.temperature, i);

        Wind wind = current.wind;
        Wind nextWind = next.wind;
        wind.speed.interpolate(nextWind.speed, i);
        
        wind.gustsSpeed.interpolate(nextWind.gustsSpeed, i);
        
        wind.direction.interpolate(nextWind.direction, i);
        
        current.pressure.interpolate(next.pressure, i);

        current.humidity.interpolate(next.humidity, i);

        float deltaCloudTransition = 40;
        float cloudiness;
        long passedTime = (long)(minDelta*i);
        float whatIsLeft = minDelta - deltaCloudTransition;
        // Example: minDelta 180 and i 0.9 give passedTime 162, whatIsLeft 140, and cloudiness (162
        // - 140) / 40 = 0.55. For earlier times the value is negative, and the block below is
        // skipped.
        cloudiness = (passedTime-whatIsLeft)/deltaCloudTransition;
        if(cloudiness > 1){
            cloudiness = 1;
        }

        if(cloudiness >= 0){
            current.visibility.interpolate(next.visibility, cloudiness);

            Clouds clouds = current.sky.clouds;
            Clouds cloudsNext = next.sky.clouds;
            String cloudsName = clouds.getValue();
            String cloudsNameNext = cloudsNext.getValue();
            // A cloud transition phase and the next cloud value are set only when the cloud names
            // differ.
            if(!StringUtils.equals(cloudsName, cloudsNameNext)){
                current.sky.setCloudsTransitionPhase(cloudiness);
                current.sky.cloudsNext.setString(cloudsNext);
            }
        }
    }

    /**
     * Copies only the fields the debug Weather marks as provided. A provided precipitation clears
     * visibility. A thunderstorm sets the description and, when it is present, overcast clouds. A
     * wind speed also copies the gust speed.
     */
    private void debugOverrideWeather() {
        if(myDebugWeather != null){
            Weather x = myWeather, y = myDebugWeather;
            if(y.have) x.have = true;
            if(y.temperature.isProvided()) x.temperature.setNumber(y.temperature);
            if(y.sky.clouds.getValue() != null) x.sky.clouds.setString(y.sky.clouds);
            if(y.sky.precipitation.isProvided()){
                x.sky.precipitation.setContent(y.sky.precipitation);
                x.visibility.clear();
            }
            if(y.sky.thunderstorm.isProvided()){
                x.sky.thunderstorm.setContent(y.sky.thunderstorm);
                x.sky.description.setValue("Thunderstorm");
                if(y.sky.thunderstorm.have()){
                    x.sky.clouds.setValue("overcast");
                }
            }
            if(y.wind.speed.isProvided()){
                x.wind.speed.setNumber(y.wind.speed);
                x.wind.speed.calm = y.wind.speed.calm;

                x.wind.gustsSpeed.setNumber(y.wind.gustsSpeed);
            }
            if(y.wind.direction.isProvided()){
                x.wind.direction.setNumber(y.wind.direction);
                x.wind.direction.variable = y.wind.direction.variable;
            }
            if(y.visibility.isProvided()) x.visibility.set(y.visibility);
            if(y.humidity.isProvided()) x.humidity.setNumber(y.humidity);
        }
    }
    
    /**
     * Listens to the new debug Weather and invalidates, so the next apply() re-runs the override.
     */
    public void setDebugWeather(Weather weather) {
        myDebugWeather = weather;
        if (myDebugWeather != null) {
            myDebugWeather.onChange.add(onDebugWeatherChange);
        }
        invalidate();
    }

    /**
     * The free edition's day limit: the weather of the days this many days after today and later
     * is limited; -1 for no limit.
     */
    public int getLimitedDaysCount() {
        return myLimitedDaysCount;
    }

    public void setLimitedDaysCount(int value) {
        if(myLimitedDaysCount != value){
            myLimitedDaysCount = value;
            invalidate();
        }
    }
    
	/**
	 * Lazily creates an empty debug Weather and subscribes to it, so later edits through the
	 * returned object invalidate the result.
	 */
	public Weather getDebugWeather(){
        if (myDebugWeather == null) {
    		myDebugWeather = new Weather();
    		myDebugWeather.onChange.add(onDebugWeatherChange);
        }
        return myDebugWeather;
	}
}
