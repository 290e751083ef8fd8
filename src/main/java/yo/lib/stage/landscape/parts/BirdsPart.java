/*
 * Shows a flock of birds above the land's sky horizon while it is light enough for a person to
 * see. Each attach or light change picks a new bird count from chance and the weather. If it is
 * dark or the count is zero, the bird host is disposed; otherwise it is created if missing and
 * given the new count and colour transform. Detach always disposes the host, and play state is
 * passed on to it.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.Log2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TextureRegion;

import yo.lib.effects.birds.BirdHost;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class BirdsPart extends LandscapePart
{
	public BirdsPart()
	{
		this(2000, "birds", null);
	}

	public BirdsPart(float distance, String name, String type)
	{
		super(name, type);

		myDistance = distance;
		setParallaxDistance(distance);
	}

	@Override
	protected void doAttach()
	{
		update();
	}

	@Override
	protected void doDetach()
	{
		updateHostLife(false);
	}

	@Override
	protected void doPlay(boolean flag)
	{
		if(myHost != null) myHost.setPlay(isPlay());
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta)
	{
		if(delta.all || delta.light) update();
	}

	private void update()
	{
		boolean b = !stageModel.light.isDarkForHuman();

		myBirdsMaxCount = 0;
		if(b) myBirdsMaxCount = computeBirdsMaxCount();
		if(Log2.debug)
		{
		}

		// Even in daylight a count of zero removes the host.
		if(myBirdsMaxCount == 0) b = false;
		updateHostLife(b);

		if(b)
		{
			if(myHost != null)
			{
				updateCt();
				myHost.setBirdsMaxNumber(myBirdsMaxCount);
			}
		}
	}

	private void updateCt()
	{
		stageModel.findColorTransform(myHost.ctv, myDistance);
		myHost.ctvUpdated();
	}

	private void updateHostLife(boolean life)
	{
		// The host is only created or disposed when its presence differs from the requested state,
		// so repeated calls do nothing.
		if((myHost != null) != life)
		{
			if(!life)
			{
				if(myHost != null)
				{
					myHost.dispose();
					myHost = null;
				}
			}
			else
			{
				addHost();
			}
		}
	}

	private void addHost()
	{
		float vscale = getVectorScale();
		DisplayObjectContainer parent = getContentContainer();
		if(parent == null) Log2.error("BirdsPart.updateClipLife(), parent instanceof missing");

		LandPart land = getLandscape().getLand();
		float topy = land.getSkyHorizonLevel();
		float width = land.getWidth();
		// The flock band is myVectorHeight scaled and sits directly above the sky horizon, its
		// bottom at topy.
		float h = myVectorHeight * vscale;

		TextureRegion[] textures = myLandscape.getYoStage().getTextures().landscapeShareTask.getAtlas().getRegions("SimpleBird");
		myHost = new BirdHost(textures, getSoundManager());
		myHost.setBirdType(birdType);
		myHost.birdsMinSpeed = 20 * vscale;
		myHost.birdsMaxSpeed = 20 * vscale;
		myHost.setBirdsMaxNumber(myBirdsMaxCount);
		// Birds shrink with distance; the default 2000 distance at vector scale 1 gives 0.2 * 1000
		// / 2000 = 0.1.
		myHost.birdsScale = 0.2F * vscale * 1000 / myDistance;

		myHost.setX(0);
		myHost.setY(topy - h);
		myHost.init(width, h, 10);
		parent.addChild(myHost);
		myHost.setPlay(isPlay());

		updateCt();
	}

	private int computeBirdsMaxCount()
	{
		// Base count is 2 to 5, and in about 2 of 100 calls it becomes 12.
		int count = 2 + (int)Math.floor(4 * Math.random());
		if(Math.random() < 0.02) count = 12;
		Weather w = stageModel.momentModel.weather;
		if(w.have)
		{
			float temp = w.temperature.getValue();
			// Temperatures below -10 or above 30 clear the flock; an unknown (NaN) temperature
			// does not.
			if(!Float.isNaN(temp) && (temp < -10 || temp > 30))
			{
				count = 0;
			}
			else
			{
				float wspeed = w.wind.speed.getValue();

				// Wind above 15 returns 0 before precipitation is checked; wind above 10 but not
				// above 15 sets exactly 5, even over a 12.
				if(wspeed > 10)
				{
					if(wspeed > 15) return 0;
					count = 5;
				}

				if(w.sky.precipitation.have())
				{
					// Light precipitation caps the flock at 5; any other intensity removes it.
					if("light".equals(w.sky.precipitation.intensity)) count = Math.min(count, 5);
					else count = 0;
				}
			}
		}

		return count;
	}
	
	// BirdsPart only

	public boolean processKey()
	{
		return false;
	}

	public void setVectorHeight(float value)
	{
		myVectorHeight = value;
	}

	public String birdType = "crow";

	private BirdHost myHost;
	
	private int myBirdsMaxCount = 0;
	private float myVectorHeight = 0;
	private float myDistance;
}
