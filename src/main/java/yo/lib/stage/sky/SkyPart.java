package yo.lib.stage.sky;

import rs.lib.util.StringUtils;

import yo.lib.stage.landscape.LandscapePart;

/**
 * Shows the stage's sky behind the land. The sky display belongs to the stage and moves to the
 * sky part of whatever landscape is shown.
 */
public class SkyPart extends LandscapePart {

	public SkyPart(String id) {
		super(id);
	}

	@Override
	protected void doAttach() {
		ClassicSky sky = myLandscape.getYoStage().getClassicSky();
		if (sky == null) return;
		sky.setVisible(myLandscape.wantSky());
		getContentContainer().addChild(sky);
	}

	@Override
	protected void doDetach() {
		ClassicSky sky = myLandscape.getYoStage().getClassicSky();
		if (sky != null && sky.parent == getContentContainer()) {
			sky.parent.removeChild(sky);
		}
	}

	@Override
	protected void doLayout() {
		ClassicSky sky = myLandscape.getYoStage().getClassicSky();
		if (sky != null) sky.setVisible(myLandscape.wantSky());
	}

	@Override
	protected void doSpecialEvent(String message) {
		ClassicSky sky = myLandscape.getYoStage().getClassicSky();
		if (sky != null && StringUtils.equal(message, "amelie")) {
			sky.cloudsBox.cumulusClouds.getAmelieController().play();
		}
	}
}
