/*
 * Tints a landscape image with a colour gradient between two distances, so the air between them
 * looks thicker toward the back. On attach, if a display object exists, and on each light change
 * it finds the colour transform for the back distance and puts it on one pair of image vertices.
 * It then puts the front-distance transform on the opposite pair. The part's own distance is the
 * back distance.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.Log2;
import rs.lib.display.DisplayList;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.util.StringUtils;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class AirCoveredPart extends LandscapePart
{
	public AirCoveredPart(String name, float frontDistance, float backDistance)
	{
		super(name);

		setDistance(backDistance);

		myFrontDistance = frontDistance;
		myBackDistance = backDistance;
	}

	@Override
	protected void doAttach()
	{
		if(getDob() != null) update();
	}

	@Override
	protected void doDetach()
	{
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta)
	{
		if(delta.all || delta.light) update();
	}

	private void update()
	{
		DisplayObject dob = getDob();
		Image bi;
		if(dob instanceof Image)
		{
			if(dob instanceof Image == false) Log2.error("unexpected dob type");
			bi = (Image)dob;
		}
		else
		{
			// When the display object is a container, the image is its child named content; if no
			// such child exists nothing is tinted and an error is logged.
			bi = (Image)((DisplayObjectContainer)dob).getChildByName("content");
		}

		if(bi == null)
		{
			Log2.error("dob instanceof not Image, dob="+getDob());
			if(getDob() != null) Log2.error("dob name="+getDob().name);
		}
		else
		{
			String seasonId = getLandscape().getHost().getStageModel().getDay().getSeasonId();
			String type = "ground";
			// Snow colours are used only when snowInWinter is set and the day's season is winter;
			// otherwise ground colours.
			if(snowInWinter && StringUtils.isEqual(seasonId, SeasonMap.SEASON_WINTER)) type = "snow";
			// One buffer is filled twice, first for the back distance and then for the front, and
			// each fill is applied to its vertices before the next.
			float[] out = DisplayList.getColorTransform().values;

			stageModel.findColorTransform(out, myBackDistance, type);
			// Vertical orientation tints vertex pairs 0,1 and 2,3; any other orientation uses
			// pairs 0,3 and 1,2, so the gradient runs along the other axis.
			if(StringUtils.isEqual(orientation, "vertical"))
			{
				bi.setVertexColorTransform(0, out);
				bi.setVertexColorTransform(1, out);
			}
			else
			{
				bi.setVertexColorTransform(0, out);
				bi.setVertexColorTransform(3, out);
			}

			stageModel.findColorTransform(out, myFrontDistance, type);

			if(StringUtils.isEqual(orientation, "vertical"))
			{
				bi.setVertexColorTransform(2, out);
				bi.setVertexColorTransform(3, out);
			}
			else
			{
				bi.setVertexColorTransform(1, out);
				bi.setVertexColorTransform(2, out);
			}
		}
	}

	private float myFrontDistance = 0;
	private float myBackDistance = 0;
	public String orientation = "vertical";
	public boolean snowInWinter = false;
}
