package yo.app.badge;

import rs.lib.display.AnimatedObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.SceneHost;
import rs.lib.display.Sprite;
import yo.lib.AppContext;

/**
 * The egg hunt inventory: a panel with the planet the eggs are hidden on. The egg hunt hint
 * turns the planet.
 */
public class InventoryView extends DisplayObjectContainer {
	private PlanetPanel myPlanetPanel = new PlanetPanel();

	public InventoryView() {
		addChild(myPlanetPanel);
	}

	public PlanetPanel getPlanetPanel() {
		return myPlanetPanel;
	}

	public static class PlanetPanel extends DisplayObjectContainer {
		/**
		 * Holds the planet, an AnimatedObject that turns while its animation runs.
		 */
		public SceneHost planetHost = new SceneHost(new Planet());

		PlanetPanel() {
			addChild(planetHost);
		}
	}

	/**
	 * The planet, drawn as an egg centred on the view's origin; it makes about one turn in 8
	 * seconds about its centre.
	 */
	private static class Planet extends AnimatedObject {

		Planet() {
			Sprite egg = new Sprite(AppContext.getInstance().textureManager.getTexture("egg"));
			addChild(egg);
			setPivotX(egg.getWidth() / 2);
			setPivotY(egg.getHeight() / 2);
		}

		@Override
		protected void doAnimate(float deltaMs) {
			setRotation(getRotation() + (float) (2 * Math.PI) * deltaMs / 8000);
		}
	}
}
