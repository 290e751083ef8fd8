/*
 * Places weather icons along the time bar for the selected day. A large icon sits at the current
 * time when the day is today, and small icons sit at each forecast point's start hour. Sun
 * elevation chooses the night variants. Icons are children named icon_live and icon_N. Each layout
 * hides them all, then reuses them in order through the counter that requestForecastIcon advances.
 * Overlapping forecast icons are resolved by importance, and repeated weather is hidden. Gaps
 * between kept icons are filled with up to four copies by fillForecastIcons. Location changes are
 * tracked only while on stage, and RTL mirrors the finished positions.
 */
package yo.lib.ui.timeBar;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Log2;
import rs.lib.astro.SunCalculator;
import rs.lib.controls.Control;
import rs.lib.event.EventListener;
import rs.lib.event.Event;
import rs.lib.event.DataEvent;
import rs.lib.locale.LocaleManager;
import rs.lib.display.WeatherIconMc;
import rs.lib.time.DateUtils;

import yo.lib.AppContext;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;

public class WeatherLayer extends Control {
	private TimeBar myHost;
	private WeatherIconMc mySmallWeatherIconMc;
	private WeatherIconMc myLargeWeatherIconMc;
	private SunCalculator mySunCalculator;
	private EventListener onLocationChange = new EventListener() {
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((DataEvent)event).data;
			if (delta.all || delta.weather != null || delta.info) {
				invalidateAll();
			}
		}
	};
	
	public WeatherLayer(TimeBar host) {
		myHost = host;
		name = "weatherLayer";
		mySunCalculator = new SunCalculator();
		mySmallWeatherIconMc = createWeatherIconMc("weather_icons");
		myLargeWeatherIconMc = createWeatherIconMc("weather_icons_large");
	}
	
	@Override 
	protected void doDispose() {
		mySmallWeatherIconMc.dispose();
		mySmallWeatherIconMc = null;
		myLargeWeatherIconMc.dispose();
		myLargeWeatherIconMc = null;
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		myHost.getLocation().onChange.add(onLocationChange);
		invalidateAll();
	}
	
	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);
		super.doStageRemoved();
	}
	
	@Override
	protected void doLayout() {
		float scale = stage.getTheme().scale;

		long t1 = System.currentTimeMillis();

		//all previously added children will be reused
		int n = children.size();
		for (int i = 0; i < n; i++) {
			WeatherIcon child = (WeatherIcon)children.get(i);
			child.setVisible(false);
		}

		float height = 50 * scale;
		setHeight(height);

		float timeZone = myHost.getMoment().getTimeZone();
		Date referenceDate = myHost.getMoment().getLocalTime();

		//live weather
		float liveX = Float.NaN;
		Date nowDate = DateUtils.getNowOffset(timeZone);		
		// The live icon appears only when the displayed day is today in the location's time zone.
		boolean isLive = DateUtils.daysBetween(nowDate, referenceDate) == 0;
		if (isLive) {
			WeatherIcon i = requestLiveIcon();
			Date date = DateUtils.getNow();
			mySunCalculator.setDate(date);
			boolean isNight = mySunCalculator.getSunPosition(myHost.getLocation().getInfo().getEarthPosition()).elevation < 0;
			i.selectWeather(myHost.getLocation().weather.current.weather, isNight);
			// The horizontal position is the fraction of the day: 18:00 gives 0.75 of the width.
			liveX = DateUtils.hoursOfDay(nowDate) / 24f * getWidth();
			float x = liveX - 4 * scale - i.getWidth() / 2;
			i.setX((float)Math.floor(x));
			i.setY(0);
		}

		//forecast weather
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		ArrayList<WeatherPoint> forecastPoints = forecast.forecastPoints;
		Date dayDate = myHost.getMoment().getLocalTime();
		dayDate.setTime(DateUtils.startOfDayMillis(dayDate));
		float dayStartMs = DateUtils.startOfDayMillis(dayDate);
		Date since;
		int start = -1;
		int end = -1;
		// When live, forecasting starts at the point after the one containing now, because the
		// live icon already covers the present.
		if (isLive) {
			since = DateUtils.getNow();
			start = forecast.findForecastPointIndexForGmt(since);
			if (start != -1) start++;
		} else {
			// Local midnight minus the zone offset gives absolute time. At +3 hours, local 00:00
			// becomes 21:00 GMT of the day before.
			since = DateUtils.subtractHours(DateUtils.copyDate(dayDate), timeZone);//!Note: go to GMT, in order to operate over absolute time
			start = forecast.findForecastPointIndexForGmt(since);
		}
		dayDate.setTime(dayDate.getTime() + 24 * 60 * 60 * 1000);
		// end is the point containing the next local midnight, converted to GMT the same way.
		end = forecast.findForecastPointIndexForGmt(DateUtils.subtractHours(dayDate, timeZone));
		// If only one boundary is found, the other is clamped to the first or last forecast point.
		if (start == -1 && end != -1) start = 0;
		else if (start != -1 && end == -1) end = forecastPoints.size() - 1;
		if (start != -1) {
			WeatherIcon prev = null;
			WeatherIcon prevPrev = null;
			WeatherIcon verifiedPrev = null;
			
			myIconIndex = 0;
			boolean isAdjacentToPrev = false;
			for (int i = start; i <= end; i++) {
				WeatherPoint forecastPoint = forecastPoints.get(i);
				
				if (forecastPoint.getStart().getYear() == 1970) throw new RuntimeException("parseIsoDateAndTime() produced 1970 year");

				long gmt = forecastPoint.getStart().getTime();
				// Converts GMT to hours into the local day. A point at 06:00 GMT with timeZone 3
				// lands at hour 9, i.e. 9/24 of the width.
				float timeOfDay = (gmt + (timeZone * 60 * 60 * 1000) - dayStartMs) / (60 * 60 * 1000);
				float x = timeOfDay / (float)24 * getWidth();
				
				gmt = forecastPoint.getEnd().getTime();
				timeOfDay = (gmt + (timeZone * 60 * 60 * 1000) - dayStartMs) / (60 * 60 * 1000);
				float xEnd = timeOfDay / (float)24 * getWidth();
			
				// Points that began before this day are pinned to the left edge.
				if (x < 0) x = 0;

				mySunCalculator.setDate(forecastPoint.getStart());
				boolean isNight = mySunCalculator.getSunPosition(myHost.getLocation().getInfo().getEarthPosition()).elevation < 0;
				
				WeatherIcon icon = requestForecastIcon();
				icon.selectWeather(forecastPoint.getWeather(), isNight);
				// Compares against prevPrev, the last icon whose position is settled.
				boolean isSameIcon = prevPrev != null && icon.frameIndex == prevPrev.frameIndex;
				
				// Forecast icons are pushed right of the live icon by
				// CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS worth of width.
				if (!Float.isNaN(liveX)) {
					float shift = (float) Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS / 24 * getWidth();
					if (x - liveX < shift) x = liveX + shift;
				}
				
				icon.setX((int)(x -  icon.getWidth() / 2));
				icon.setY((int)(4 * scale));
	
				//fix look for close icons
				float padding = 4 * scale;
				// Runs when exactly two forecast icons have been requested. If the first point
				// started before since, prev moves left so its inner right edge meets this icon's
				// inner left edge.
				if (myIconIndex == 2) {
					String name = "icon_" + (myIconIndex - 2);
					boolean isEarlier = forecastPoints.get(start).getStart().getTime() < since.getTime();//check if this is the first icon, that is earlier than requested time
					if (isEarlier && prev.getX() + prev.getWidth() - padding > icon.getX() + padding) {
						prev.setX((int)(icon.getX() + padding - ( prev.getWidth() - padding)));
					}
				}
				
				WeatherIcon compareTo = null;
				if (prev == null) compareTo = prevPrev;
				else compareTo = prev;

				// Overlap of the padded interiors. With padding 4, compareTo at x 100 and width 40
				// has its inner right at 136; an icon at x 120 has its inner left at 124, giving
				// overlap 12.
				float overlap = compareTo != null ? compareTo.getX() + compareTo.getWidth() - padding - (icon.getX() + padding) : 0;
				if (myDebugShowAllIcons) overlap = 0;
				
				if (overlap > 0) {
					int thisImportance = WeatherIcon.getImportanceIndex(icon.frameIndex);
					int prevImportance = WeatherIcon.getImportanceIndex(compareTo.frameIndex);					

					// A higher importance index wins. The new icon replaces compareTo, which is
					// hidden.
					if (prevImportance < thisImportance) {
						isAdjacentToPrev = false;
						verifiedPrev = prev;
						prev = icon;
						compareTo.setVisible(false);
					} else if (!(overlap > (icon.getWidth() - 2 * padding) / 2) || !isAdjacentToPrev || prevImportance > thisImportance) {
						icon.setX(compareTo.getX() + compareTo.getWidth() - 2 * padding);
						isAdjacentToPrev = true;
						verifiedPrev = prev;
						prev = icon;
					} else if (isSameIcon) {
						icon.setVisible(false);
						if (prev != null) {
							verifiedPrev = null;
						} else {
							verifiedPrev = prev;
							prev = null;
							isAdjacentToPrev = false;
						}
					} else {
						// Otherwise prev is hidden and the new icon takes its place, moved left of
						// compareTo if it started before it.
						if (prev != null) {
							prev.setVisible(false);
							if (icon.getX() + padding < compareTo.getX() + padding) {
								icon.setX(compareTo.getX() - padding);
								verifiedPrev = prev;
								prev = icon;
							} else {
								isAdjacentToPrev = false;							
								verifiedPrev = prev;
								prev = icon;
							}
						} else {
							isAdjacentToPrev = false;							
							verifiedPrev = prev;
							prev = icon;
						}
					}
				} else {
					isAdjacentToPrev = false;							
					verifiedPrev = prev;
					prev = icon;
				}
				
				// Once a visible icon is settled, the gap after prevPrev up to it is filled, and
				// it becomes the new prevPrev.
				if (verifiedPrev != null && verifiedPrev.isVisible()) {
					fillForecastIcons(prevPrev, verifiedPrev.getX() + padding);
					prevPrev = verifiedPrev;
				}
				
				// Consecutive identical frames are collapsed; fill copies carry the repeated
				// weather instead.
				if (prevPrev != null && prev != null && prev.isVisible() && prevPrev.frameIndex == prev.frameIndex && !myDebugShowAllIcons) {
					prev.setVisible(false);
					prev = null;
					isAdjacentToPrev = false;
				}

				// On the last point, fill up to the end of its span, capped at the width plus half
				// an icon, spreading copies to the end.
				if (i == end && prevPrev != null) {
					float midX = Math.min(xEnd, getWidth() + prevPrev.getWidth() / 2);
					if (prev != null && prev.isVisible()) {
						fillForecastIcons(prevPrev, prev.getX() + padding);
						fillForecastIcons(prev, midX, true);
					} else {
						fillForecastIcons(prevPrev, midX, true);
					}
				}
			}
			
			boolean rtl = myHost.supportsRtl && LocaleManager.rightToLeft;
			if (rtl) {
				int m = children.size();
				for (int i = 0; i < m; i++) {
					WeatherIcon child = (WeatherIcon)children.get(i);
					if (!child.isVisible()) continue;
					// Mirrors each visible icon: width 1000, x 100 and width 40 becomes x 860.
					child.setX(getWidth() - child.getX() - child.getWidth());
				}
			}
			
			if (Log2.profile) {
				long t2 = System.currentTimeMillis();
				long dt = t2 - t1;
				Log2.log("WeatherLayer.doLayout() ms=" + dt);	
			}
		}
	}

	private int myIconIndex = 0;
	private boolean myDebugShowAllIcons = false;
	
	/**
	 * The live icon uses the large atlas at full alpha; forecast icons use the small one at 0.9.
	 */
	private WeatherIcon requestLiveIcon() {
		String name = "icon_live";
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		if (icon == null) {
			icon = new WeatherIcon(myLargeWeatherIconMc.getIconFrame());
			icon.name = name;
			addChild(icon);
		}
		icon.setVisible(true);
		icon.setAlpha(1);
		return icon;
	}

	/**
	 * The counter advances on every request, including copies made by fillForecastIcons, so names
	 * icon_0, icon_1 and so on follow placement order.
	 */
	private WeatherIcon requestForecastIcon() {
		String name = "icon_" + myIconIndex;
		myIconIndex++;
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		if (icon == null) {
			icon = new WeatherIcon(mySmallWeatherIconMc.getIconFrame());
			icon.name = name;
			addChild(icon);
		}
		icon.setVisible(true);
		icon.setAlpha(0.9f);
		return icon;
	}
	
	private void fillForecastIcons(WeatherIcon prev, float midX) {
		fillForecastIcons(prev, midX, false);
	}
	
	/**
	 * Places up to four copies of prev's frame in the gap between prev's inner right edge and
	 * midX. Each copy needs 2.5 inner widths of space. Example: inner width 32 and space 200 give
	 * n = 2 and gap (200 − 64)/3 ≈ 45.3. With spread, the gap divides by n instead of n + 1, so
	 * the last copy sits at the end.
	 */
	private void fillForecastIcons(WeatherIcon prev, float midX, boolean spread) {
		if (prev == null) return;
		
		if (Float.isNaN(midX)) {
			Log2.warn("endX is Float.NaN");
			return;
		}
		
		float padding = 4 * stage.getTheme().scale;
		float x1 = prev.getX() + prev.getWidth() - padding;
		float iconWidth = prev.getWidth() - 2 * padding;
		float space = midX - x1;
		float min = iconWidth;
		int n = (int)Math.floor(space / (min + (float)1.5 * iconWidth));
		if (n > 4) n = 4;
		float sp =  (space - n * iconWidth) / (n + 1);
		if (spread) sp =  (space - n * iconWidth) / (n);
		float sx = x1 + sp;
		
		for (int i = 0; i < n; i++) {
			WeatherIcon icon = requestForecastIcon();
			icon.copyFrom(prev);

			icon.setX((float)i * (iconWidth + sp) + sx);
			icon.setY(prev.getY());
		}
	}

	private int pickFrameIndex(Weather weather, Date date) {
		mySunCalculator.setDate(date);
		boolean isNight = mySunCalculator.getSunPosition(myHost.getLocation().getInfo().getEarthPosition()).elevation < 0;
		return AppContext.getInstance().getWeatherIconPicker().pickForDayTime(weather, isNight);
	}
	
	private WeatherIconMc createWeatherIconMc(String atlasName) {
		return new WeatherIconMc(AppContext.getInstance().textureManager.getTexture(atlasName));
	}

	/**
	 * Debug mode disables overlap hiding and collapsing of identical icons, so every forecast
	 * point shows.
	 */
	public void setDebugShowAllIcons(boolean value) {
		if (myDebugShowAllIcons == value) return;
		myDebugShowAllIcons = value;
		invalidate();
	}
	
	public boolean isDebugShowAllIcons() {
		return myDebugShowAllIcons;
	}
}
