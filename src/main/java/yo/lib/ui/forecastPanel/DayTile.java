package yo.lib.ui.forecastPanel;

import java.util.Date;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.display.StageThemeInfo;
import rs.lib.display.Texture;
import rs.lib.locale.LocaleManager;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.time.DateUtils;

import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;

/**
 * One day of the forecast panel: the weekday and date, under it the weather icon of the day and the
 * highest / lowest temperature. The selected tile (the moment's day) shows the selected skin.
 */
public class DayTile extends Control {
	public int focusedColor = 0xffffff;
	/**
	 * Gap between the rows.
	 */
	public float temperatureGap = 0;
	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;

	private Date myDate;
	private DisplayObject mySelectedSkin;
	private boolean myIsSelected = false;
	private TextField myDayTxt;
	private TextField myTemperatureTxt;
	private WeatherIcon myIcon;

	/**
	 * iconFrames are the frames of the weather icon strip, null when there is none.
	 */
	public DayTile(Date date, Texture[] iconFrames) {
		myDate = date;
		myDayTxt = new TextField(null);
		myDayTxt.name = "day";
		addChild(myDayTxt);
		if (iconFrames != null) {
			myIcon = new WeatherIcon(iconFrames);
			addChild(myIcon);
		}
		myTemperatureTxt = new TextField(null);
		myTemperatureTxt.name = "temperature";
		addChild(myTemperatureTxt);
		setInteractive(true);
	}

	/**
	 * The local-field date of the day.
	 */
	public Date getDate() {
		return myDate;
	}

	/**
	 * The day's weather for the icon (null: none) and its temperature range (NaN: unknown).
	 */
	public void setWeather(Weather weather, String max, String min) {
		myDayTxt.setText(DateUtils.formatWeekdayDate(myDate, LocaleManager.getLanguage(LocaleManager.getLocale())));
		if (myIcon != null) {
			if (weather != null && weather.have) {
				myIcon.selectWeather(weather, false);
			} else {
				myIcon.setVisible(false);
			}
		}
		myTemperatureTxt.setText(max + " / " + min);
		invalidate();
	}

	public void setSelectedSkin(DisplayObject skin) {
		mySelectedSkin = skin;
		updateSkin();
	}

	public boolean isSelected() {
		return myIsSelected;
	}

	public void setSelected(boolean value) {
		if (myIsSelected == value) return;
		myIsSelected = value;
		updateSkin();
	}

	@Override
	protected void updateSkin() {
		if (myIsFocused && myFocusedSkin != null) {
			setSkin(myFocusedSkin);
		} else if (myIsSelected && mySelectedSkin != null) {
			setSkin(mySelectedSkin);
		} else {
			setSkin(myDefaultSkin);
		}
	}

	@Override
	protected void doLayout() {
		StageThemeInfo theme = stage.getThemeInfo();
		myDayTxt.setFontStyle(smallFontStyle != null ? smallFontStyle : theme.fonts.getFont());
		myTemperatureTxt.setFontStyle(mediumFontStyle != null ? mediumFontStyle : theme.fonts.getFont());
		int color = myIsFocused ? focusedColor : theme.getColor("color");
		myDayTxt.setColor(color);
		myTemperatureTxt.setColor(color);
		float alpha = theme.getAlpha("alpha");
		myDayTxt.setAlpha(alpha);
		myTemperatureTxt.setAlpha(alpha);
		float width = Float.isNaN(myWidth) ? 0 : myWidth;
		float y = temperatureGap;
		myDayTxt.setX((float) Math.floor((width - myDayTxt.getWidth()) / 2));
		myDayTxt.setY(y);
		y += myDayTxt.getHeight() + temperatureGap;
		// The icon and the temperature share the second row.
		boolean icon = myIcon != null && myIcon.isVisible();
		float iconWidth = icon ? myIcon.getWidth() + temperatureGap / 2 : 0;
		float rowHeight = Math.max(icon ? myIcon.getHeight() : 0, myTemperatureTxt.getHeight());
		float x = (float) Math.floor((width - iconWidth - myTemperatureTxt.getWidth()) / 2);
		if (icon) {
			myIcon.setX(x);
			myIcon.setY((float) Math.floor(y + (rowHeight - myIcon.getHeight()) / 2));
		}
		myTemperatureTxt.setX(x + iconWidth);
		myTemperatureTxt.setY((float) Math.floor(y + (rowHeight - myTemperatureTxt.getHeight()) / 2));
		y += rowHeight + temperatureGap;
		setSizeInternal(width, Float.isNaN(myHeight) ? y : myHeight, false);
	}
}
