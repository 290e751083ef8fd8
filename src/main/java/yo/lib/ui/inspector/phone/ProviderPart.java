/*
 * Shows the weather provider of the current moment as a tappable button, and tapping it opens the
 * provider's link in a viewing activity. The constructor builds and styles the button once.
 * doAttach hooks the action listener and the host's small font, and doDetach unhooks the listener.
 * update refreshes the label, icon and enabled state from the host's moment model. The tap handler
 * reads the link again when tapped, so a tap uses the model's link at that moment rather than the
 * one seen by the last update.
 */
package yo.lib.ui.inspector.phone;

import android.content.Intent;
import android.net.Uri;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.controls.Button;
import rs.lib.display.DisplayObject;
import rs.lib.display.Image;
import rs.lib.gl.GlRenderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.WeatherLink;

public class ProviderPart extends PhoneInspectorPart {
	private Button myButton;
	private Image myAntennaImage;
	/**
	 * Taps do nothing while the host is not interactive or while there is no link. The intent is
	 * started through a post to the main thread, and a missing URL is only logged there.
	 */
	private EventListener onAction = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (myHost.isInteractive()) {
				WeatherLink link = myHost.getMomentModel().weather.link;
				if (link == null) {
					return;
				}
				final String url = link.getUrl();
				Dispatcher.getInstance().mainThread.post(new Runnable() {
					@Override
					public void run() {
						if (url == null) {
							Log2.error("url missing");
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// NEW_TASK lets startActivity work with whatever context the dispatcher
						// returns, including one that is not an activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(url));
						Dispatcher.getInstance().getContext().startActivity(intent);
					}
				});
			}
		}
	};
	private Image myWundergroundImage;
	
	public ProviderPart() {
		GlRenderer stage = GlRenderer.getInstance();
		float dpRatio = stage.getUiManager().dpiScale;
		myButton = new Button();
		myButton.name = "yo-transparent-button";
		myButton.init();
		myButton.passive = true;
		myButton.setSkin(Button.DEFAULT_SKIN);
		myButton.setPressedEffect("alpha");
		myButton.setContentEffect("color");
		float paddingWt = 2 * dpRatio;
		myButton.setPaddingLeft(paddingWt);
		myButton.setPaddingRight(paddingWt);
		float paddingHt = 2 * dpRatio;
		myButton.setPaddingTop(paddingHt);
		myButton.setPaddingBottom(paddingHt);
		// Zero minimum sizes let the button shrink to its content. The minimum touch height keeps
		// the tap target tall when the label or logo is short, e.g. 200 px at a dpi scale of 2.
		myButton.setMinHeight(0);
		myButton.setMinWidth(0);
		myButton.minTouchHeight = 100 * dpRatio;
	}

	@Override
	public void doAttach() {
		myButton.fontStyle = myHost.smallFontStyle;
		myButton.onAction.add(onAction);
	}

	@Override
	public void doDetach() {
		myButton.onAction.remove(onAction);
	}

	@Override
	public void update() {
		String providerId = myHost.getMomentModel().weather.providerId;
		
		WeatherLink link = myHost.getMomentModel().weather.link;
		String url = link != null ? link.getUrl() : null;
		
		// The button is enabled only when a URL exists, since the tap handler cannot open anything
		// without one.
		myButton.setEnabled(url != null);
		
		// This provider id is shown as a logo alone, so the label is cleared and the method
		// returns before the text-and-antenna path.
		if ("wunderground".equals(providerId)) {
			myButton.getLabel().setText("");
			Image image = requestWundergroundImage();
			setImage(image);
			return;
		}
		String providerName = WeatherManager.getProviderName(providerId);
		// Ids that the weather manager cannot name fall back to a translated Unknown label.
		if (providerName == null) providerName = LocaleManager.translate("Unknown");
		myButton.getLabel().setText(providerName);
		Image image = requestAntennaImage();
		myButton.setIcon(image);
		myButton.validate();
	}

	@Override
	public DisplayObject getView() {
		return myButton;
	}
	
	/**
	 * The icon is cleared first, so a null image leaves the button with no icon instead of the
	 * previous one.
	 */
	private void setImage(Image image) {
		myButton.setIcon((Image) null);
		if (image != null) {
			myButton.setIcon(image);
			myButton.validate();
		}
	}
	
	/**
	 * Creates the antenna bitmap from the UI atlas on first use and reuses it afterwards.
	 */
	private Image requestAntennaImage() {
		if (myAntennaImage == null) {
			myAntennaImage = yo.lib.AppContext.getInstance().uiAtlas.createBitmap("antenna");
			myAntennaImage.filtering = 1;
		}
		return myAntennaImage;
	}
	
	/**
	 * Uses the same lazy caching as the antenna image, with the aspect ratio kept so the logo is
	 * not stretched to the icon box.
	 */
	private Image requestWundergroundImage() {

		if (myWundergroundImage != null) return myWundergroundImage;
		
		myWundergroundImage = yo.lib.AppContext.getInstance().uiAtlas.createBitmap("wunderground_logo");
		myWundergroundImage.keepAspectRatio = true;
		myWundergroundImage.filtering = 1;
		return myWundergroundImage;
	}
}
