/*
 * Draws a bottom bar with two tappable text labels: a promo link on the left, picked at random
 * once in doInit, and the forecast provider name on the right. doLayout centres both labels
 * vertically, optionally behind a lazily created background quad, and refreshes the provider text
 * and its tap handling from the location's forecast on every pass. A touch-up on either label
 * posts work to the main thread, which opens the promo URL or starts a view intent for the
 * provider's weather link. Location changes and the public setters only invalidate, so all visual
 * updates happen in the next layout.
 */
package yo.lib.ui.copyrightBar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import rs.lib.Log2;
import rs.lib.controls.Control;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.FontStyle;
import rs.lib.text.TextFormat;
import rs.lib.Dispatcher;
import rs.lib.display.TouchEvent;
import rs.lib.display.Quad;
import rs.lib.util.MemoryUtils;
import rs.lib.util.StringUtils;
import rs.lib.locale.LocaleManager;
import rs.lib.Config;
import rs.lib.text.Label;

import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.WeatherLink;

public class CopyrightBar extends Control {
	/**
	 * Listened to from construction until doDispose; its forecast supplies the provider name and
	 * link.
	 */
	private Location myLocation;
	private int myStageHorizontalGap;
	private Label myYoWindowLabel;
	private boolean myIsBackgroundVisible = false;
	private Quad myBackground;
	private Label myProviderLabel;
	public FontStyle fontStyle;

	/**
	 * Set once by the random pick in doInit and not changed afterwards.
	 */
	private String myYoWindowUrl;

	public CopyrightBar(Location location) {
		myLocation = location;
		myLocation.onChange.add(this.onLocationChange);
	}

	@Override
	protected void doInit() {
		float density = this.stage.getUiManager().dpiScale;
		String label = "Nimbus.example";
		String url = "http://nimbus.example?ref=android";
		// Pick one of the promo links at random
		double r = Math.random();
		// With r uniform in [0,1), values below 0.5 (half the time) pick the social link, which is
		// vk for Russian-language locales and facebook otherwise; values from 0.5 to 0.6 (a tenth)
		// pick twitter; the rest keep the default site link. For example r = 0.55 gives @Nimbus.
		if (r < 0.5) {
			label = "f/Nimbus";
			url = "http://facebook.com/nimbus";
			String language = LocaleManager.getLanguage(LocaleManager.getLocale());
			if (StringUtils.equal(language, "ru")) {
				label = "vk/Nimbus";
				url = "http://vk.com/nimbus";
			}
		}
		else if (r < 0.6) {
			label = "@Nimbus";
			url = "http://twitter.com/nimbus";
		}
		
		myYoWindowUrl = url;
		int cl = 0x505050;
		// The colour follows the background flag at init time only; toggling the background later
		// does not recolour this label.
		if (myIsBackgroundVisible) cl = 0xaaaaaa;
		// Overwrites any value set earlier through setStageHorizontalMargin; for example density 2
		// gives 8 px.
		myStageHorizontalGap = (int)(4 * density);
		
		TextFormat f;
		Label label1;
		TextFormat providerTextFormat;
		Label providerLabel;
		
		f = new TextFormat(this.fontStyle);
		f.setText(label); 
		f.setColor(cl);
		label1 = new Label(null, f);
		this.myYoWindowLabel = label1;
		addChild(label1);
		label1.setInteractive(true);
		label1.buttonMode = true;
		// Gives the hit area a height of at least 88 dp, whatever the height of the text.
		label1.minTouchHeight = 88f * density;
		label1.onMotion.add(this.onYoWindowLabelMotion);
		
		providerTextFormat = new TextFormat(this.fontStyle);
		providerTextFormat.setColor(cl);
		providerLabel = new Label(null, providerTextFormat);
		this.myProviderLabel = providerLabel;
		addChild(providerLabel);
		// Starts interactive with its listener attached; updateProviderText then keeps both the
		// listener and interactivity in step with whether a link exists.
		providerLabel.setInteractive(true);
		providerLabel.buttonMode = true;
		providerLabel.minTouchHeight = 88f * density;
		providerLabel.onMotion.add(this.onForecastLabelMotion);
	}
	
	@Override
	protected void doDispose()
	{
		myYoWindowLabel.onMotion.remove(this.onYoWindowLabelMotion);
		myYoWindowLabel = null;
		myLocation.onChange.remove(this.onLocationChange);
		myLocation = null;
	}

	@Override
	protected void doLayout() {
		if (myIsBackgroundVisible) {
			Quad background = requestBackground();
			// Inserted at index 0 so both labels draw above it, and only when it has no parent,
			// since it keeps its parent between layouts.
			if (background.parent == null) addChildAt(background, 0);
			background.setX(0);
			background.setY(0);
			background.setSize(getWidth(), getHeight());
		}
		else {
			// Hiding detaches the quad but keeps it in myBackground for reuse.
			if (myBackground != null && myBackground.parent != null) myBackground.parent.removeChild(myBackground);
		}
		
		float density = this.stage.getUiManager().dpiScale;
		Label yoWindowLabel = myYoWindowLabel;
		float upperShift = 4 * density;
		if (Config.shiftLabelsDown) upperShift += 4 * density;
		float x, y;
		if (yoWindowLabel != null) {
			yoWindowLabel.apply();
			x = (float)Math.floor(this.myStageHorizontalGap);
			yoWindowLabel.setX(x);
			// Centres the label vertically, then moves it down by upperShift; for example density
			// 2, height 40 and label height 20 give 20 + 8 - 10 = 18, or 26 with
			// Config.shiftLabelsDown.
			y = (float)Math.floor(getHeight() / 2 + upperShift - yoWindowLabel.getHeight() / 2);
			yoWindowLabel.setY(y);
		}
		
		x = yoWindowLabel.getX();
		float w = yoWindowLabel.getWidth();
		int boundary = (int)(x + w);
		
		Label providerLabel = myProviderLabel;
		if (providerLabel != null) {
			// The provider text gets the bar width minus the promo label's right edge and 10 dp of
			// spacing on each side; for example width 400, boundary 100 and density 2 give 260.
			float availableWidth = getWidth() - (boundary  + 10 * density * 2);
			// The text must be set before apply so that the width measured below matches the
			// current provider name.
			updateProviderText((int)availableWidth);
			providerLabel.apply();
			// Right-aligns the provider label, leaving myStageHorizontalGap to the right edge.
			x = (float)Math.floor(actualWidth - providerLabel.getWidth() - this.myStageHorizontalGap);
			providerLabel.setX(x);
			y = (float)Math.floor(upperShift + getHeight() / 2 - providerLabel.getHeight() / 2);
			providerLabel.setY(y);
		}
	}
	
	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Only marks the control for re-layout; doLayout then reloads the provider name and
			// link.
			invalidate();
		}
	};
	
	private EventListener onYoWindowLabelMotion = new EventListener() {
		@Override
		public void onEvent(Event e) {
			TouchEvent me = (TouchEvent)e;
			if (me.isUp())
			{
				// Opens the URL only if the touch is still over the label when lifted, so dragging
				// off the label cancels the tap.
				if (myYoWindowLabel.isHit()) {
					Dispatcher.getInstance().mainThread.post(new Runnable() {
						@Override
						public void run() {
							MemoryUtils.openUrl(myYoWindowUrl);
						}
					});
				}
			}
		}			
	};
	
	private EventListener onForecastLabelMotion = new EventListener() {
		@Override
		public void onEvent(Event e) {
			TouchEvent me = (TouchEvent)e;
			if (me.isUp())
			{
				if (myProviderLabel.isHit()) {
					// The link is read at tap time, not cached, so it matches the current
					// forecast; a null link or null URL ends the tap without opening anything.
					WeatherLink link = myLocation.weather.forecast.getWeatherLink();
					if (link == null) return;
					String url = link.getUrl();
					if (url == null) {
						Log2.log("url missing");
						return;
					}

					Dispatcher.getInstance().mainThread.post(new Runnable() {
						@Override
						public void run() {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// NEW_TASK lets the intent start from the context Dispatcher
								// returns, even when that context is not an Activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setData(Uri.parse(url));
								Dispatcher.getInstance().getContext().startActivity(intent);
							}
							catch (ActivityNotFoundException e) {
								Log2.logException(e);
							}
						}
					});
				}
			}
		}			
	};
	
	private void updateProviderText(int maxWidth) {
		float density = this.stage.getUiManager().dpiScale;
		Location location = this.myLocation;
		String locationId = location.getResolvedId();

		// The forecast's stored provider id is resolved by WeatherManager against this location's
		// resolved id before it is formatted for display.
		String providerName = WeatherUtil.formatForecastProvider(WeatherManager.geti().resolveForecastProviderId(locationId, location.weather.forecast.getProviderId()));
		myProviderLabel.setText(providerName);
		
		
		WeatherLink link = myLocation.weather.forecast.getWeatherLink();
		boolean haveLink = link != null && link.getUrl() != null;

		// The label is clickable only when the provider has a link
		boolean interactive = myProviderLabel.isInteractive();
		// Acts only when interactivity and link availability disagree, so the listener is added
		// only while it is detached; it is attached in doInit, so the first layout without a link
		// removes it.
		if (interactive != haveLink) {
			if (haveLink)
				myProviderLabel.onMotion.add(this.onForecastLabelMotion);
			else
				myProviderLabel.onMotion.remove(this.onForecastLabelMotion);
			myProviderLabel.setInteractive(haveLink);
			myProviderLabel.buttonMode = haveLink;
			myProviderLabel.minTouchHeight = 88f * density;
			int cl = 0x505050;
			if (myIsBackgroundVisible) 
				cl = 0xC0C0C0;
			myProviderLabel.getTextFormat().setColor(cl);
		}
	}
	
	public void setBackgroundVisible(boolean value)
	{
		if (myIsBackgroundVisible != value) {
			myIsBackgroundVisible = value;
			invalidate();
		}
	}

	/**
	 * Created on first request and then reused; the first two vertices and the last two get
	 * different colour values, giving a fade between the two pairs.
	 */
	private Quad requestBackground() {
		if (myBackground == null) {
			myBackground = new Quad();
			myBackground.setVertexColor24(0, 0x00000000);
			myBackground.setVertexColor24(1, 0x00000000);
			myBackground.setVertexColor24(2, 0xcc000000);
			myBackground.setVertexColor24(3, 0xcc000000);
		}
		return myBackground;
	}


	public void setStageHorizontalMargin(int value)
	{
		// Only a real change triggers re-layout.
		if (myStageHorizontalGap != value) {
			myStageHorizontalGap = value;
			this.invalidate();
		}
	}
}
