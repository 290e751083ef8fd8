/*
 * Builds a landscape with only a sky part and an empty land part, and sizes the sky model to the
 * viewport on each layout. The sky is scaled by screen density. Its height is either the full
 * viewport or the horizon level from the info. Listeners on onResize hear only when the viewport
 * size differs from the stored content size.
 */
package yo.lib.stage.landscape;

import rs.lib.Config;
import rs.lib.event.Event;

import yo.lib.stage.YoStage;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.sky.model.SkyModel;

public class SkyLandscape extends Landscape
{
	public static final String ID = "com.yowindow.sky";

	private static final String NAME = "Sky";

	// MAIN
	
	public SkyLandscape(YoStage stage)
	{
		super();
		
		info = new LandscapeInfo();
		info.setId(ID);
		info.setName(NAME);
		name = "SkyLandscape";

		init(stage, info);
	}

	// Landscape part overrides

	@Override
	protected void doInit()
	{
		mySkyPart = new SkyPart("sky");
		getRootPart().add(mySkyPart);

		myLandPart = new LandPart("land");
		getRootPart().add(myLandPart);
	}

	@Override
	protected void doDispose()
	{
	}

	@Override
	protected void doLayout()
	{
		if(!isContentVisible() || getHost() == null) return;

		SkyModel s = getHost().getStageModel().getSkyModel();
		if(s != null)
		{
			// resize sky model
			float scale = 1.2F * (Config.screenDpi / 160);
			s.setScale(scale);
			s.setLocation(0, 0);

			float h = myViewportHeight / scale;
			int sh = info.getHorizonLevel();
			// A horizon level of -1 means none is set, and the viewport height is kept.
			if(sh != -1) h = sh / scale;
			s.setSize(myViewportWidth / scale, h);
		}

		// reflect changes
		boolean contentSizeChange = myWidth != myViewportWidth || myHeight != myViewportHeight;

		if(contentSizeChange)
		{
			myWidth = myViewportWidth;
			myHeight = myViewportHeight;
			onResize.dispatch((Event) null);
		}
	}

	// Sky landscape light is always on
	@Override
	protected float doGetSunShineThroughLevel(float x, float y, float sunAzimWidth)
	{
		return 1;
	}
	
	// SkyLandscape only

    @Override
    public String toString()
    {
        return "SkyLandscape";
    }
}
