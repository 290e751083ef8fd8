/*
 * Builds a control made of a background image with an overlay image centred on it, and tints both
 * from the stage theme. doInit reads both public image fields, so they must be set before init.
 * Colors are applied once on joining a stage and again on every theme change, and the theme
 * listener is removed when the panel leaves the stage.
 */
package yo.app.hud;

import rs.lib.controls.Control;
import rs.lib.display.StageThemeInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.Image;

public class BackgroundPanel extends Control {

	public Image backgroundBitmap;
	public Image overlayBitmap;

	@Override
	protected void doInit() {
		backgroundBitmap.filtering = 1;
		addChild(backgroundBitmap);
		// The control takes the background's size and pivots at half its width and height, so
		// rotating or placing the control works around the middle of the background.
		setSize(backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
		setPivotX(backgroundBitmap.getWidth() / 2);
		setPivotY(backgroundBitmap.getHeight() / 2);

		overlayBitmap.filtering = 1;
		addChild(overlayBitmap);
		// Centres the overlay on the background: a 100-wide background and a 40-wide overlay give
		// x = 50 - 20 = 30.
		overlayBitmap.setX(backgroundBitmap.getWidth() / 2 - overlayBitmap.getWidth() / 2);
		overlayBitmap.setY(backgroundBitmap.getHeight() / 2 - overlayBitmap.getHeight() / 2);

	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getThemeInfo().onChange.add(colorChangeListener);
		applyColors();
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		stage.getThemeInfo().onChange.remove(colorChangeListener);
	}

	/**
	 * The background uses the theme's background color and alpha, and the overlay uses the general
	 * color and alpha keys.
	 */
	private void applyColors() {
		StageThemeInfo stageThemeInfo = stage.getThemeInfo();
		int color = stageThemeInfo.getColor("backgroundColor");
		float alpha = stageThemeInfo.getAlpha("backgroundAlpha");
		backgroundBitmap.setColor(color);
		backgroundBitmap.setAlpha(alpha);

		color = stageThemeInfo.getColor("color");
		alpha = stageThemeInfo.getAlpha("alpha");
		this.overlayBitmap.setColor(color);
		this.overlayBitmap.setAlpha(alpha);
	}

	private EventListener colorChangeListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			applyColors();
		}
	};
}
