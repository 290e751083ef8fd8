/*
 * Shows the current location's name in the owner's theme font; the owning controller centers it. A
 * one-shot ticker hides it some time after a name change. The location's onChange listener shows
 * the label only when the name differs from the label text, and then restarts the ticker. Every
 * change also invalidates the owner, so its layout re-centers the view. doDispose unregisters both
 * listeners and disposes the ticker.
 */
package yo.wallpaper.view;

import rs.lib.display.LayoutContainer;
import rs.lib.display.StageThemeInfo;
import rs.lib.display.layout.Layout;
import rs.lib.display.layout.VerticalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.TextField;
import rs.lib.util.StringUtils;
import rs.lib.util.Ticker;

import yo.lib.model.location.Location;

/**
 * Shows the location name for a short time when it changes
 */
public class LocationNameView extends LayoutContainer {

	public TextField nameLabel;
	private Ticker refreshTimer;
	private WallpaperViewController owner;


	public LocationNameView(WallpaperViewController owner) {
		super(createRenderer());
		this.owner = owner;
		// The owner must already have a stage, since the font is taken from its theme.
		this.nameLabel = new TextField(owner.stage.getTheme().fonts.getDefaultFont());
		TextField nameLabel1 = nameLabel;
		nameLabel1.setText("");
		addChild(nameLabel1);
		// Reset and restarted on each name change; its tick only hides the label and leaves the
		// text in place.
		refreshTimer = new Ticker(2000, 1);
		refreshTimer.onTick.add(visibilityListener);
		owner.getWallpaper().getModel().getLocation().onChange.add(locationListener);
	}

	@Override
	protected void doDispose() {
		// Without this removal the location would keep calling into a disposed view whose ticker
		// is null.
		owner.getWallpaper().getModel().getLocation().onChange.remove(locationListener);
		refreshTimer.onTick.remove(visibilityListener);
		refreshTimer.dispose();
		refreshTimer = null;
	}

	private static Layout createRenderer() {
		return new VerticalLayout();
	}

	private void applyColors() {
		// Off stage there is no theme to read, so colors wait for a later name change.
		if (stage == null) {
			return;
		}

		StageThemeInfo p = stage.getTheme();
		int color = p.getInt("color");
		float alpha = p.getFloat("alpha");
		this.nameLabel.setColor(color);
		this.nameLabel.setAlpha(alpha);
	}

	private EventListener locationListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			Location location = owner.getWallpaper().getModel().getLocation();
			location.getLocationId();
			String name = location.getInfo().getName();
			
			if (!StringUtils.isEqual(nameLabel.getText(), name)) {
				nameLabel.setText(name);
				nameLabel.setVisible(true);
				applyColors();
				invalidate();
				refreshTimer.reset();
				refreshTimer.start();
			}

			owner.invalidate();
		}
	};
	private EventListener visibilityListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			nameLabel.setVisible(false);
		}
	};
}
