/*
 * Animates a wind sock clip from a wind speed. The constructor puts the given clip into the holder
 * in place of any child named sock_mc and wraps it in a looping ClipPlayer. updateWindGenerator
 * feeds the speed to a DynamicWindSpeedGenerator, which produces a varying value. Each of its
 * change events calls reflectWind, which turns that value into the sock's rotation and the clip's
 * frame rate. Clip playback always follows the generator's play state, through validateSockPlay.
 */
package yo.lib.effects.windSock;

import rs.lib.Log2;
import rs.lib.animation.ClipPlayer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.DisplayObject;
import rs.lib.display.MovieClip;
import rs.lib.util.NumberUtils;

import yo.lib.stage.util.DynamicWindSpeedGenerator;

public class WindSock
{
	private DynamicWindSpeedGenerator myWindGenerator;
	private MovieClip mySockMc;
	private ClipPlayer myPlayer;
	private float myWindSpeed = 0;
	
	public WindSock(DisplayObjectContainer holder, MovieClip sockMc) 
	{
		mySockMc = sockMc;

		myWindGenerator = new DynamicWindSpeedGenerator();
		myWindGenerator.setFps(25);
		myWindGenerator.onChange.addListener(onWindGeneratorChange);
		
		// The new clip takes the old child's index and name, so the display order and later
		// lookups by sock_mc are kept.
		DisplayObject oldSockMc = holder.getChildByName("sock_mc");
		if (oldSockMc != null)
		{
			int index = holder.children.indexOf(oldSockMc);
			holder.removeChild(oldSockMc);
			holder.addChildAt(sockMc, index);
			sockMc.name = "sock_mc";
		}
		
		if(mySockMc != null)
		{
			mySockMc.reset();
		}
		
		myPlayer = new ClipPlayer(sockMc);
		myPlayer.setLoop(true);
		myPlayer.setFps((int)(20 / Log2.frameScale));
		updateWindGenerator();
		reflectWind();
		validateSockPlay();
	}

	public void dispose ()
	{
		myWindGenerator.onChange.removeListener(onWindGeneratorChange);
		myWindGenerator.dispose();
		myPlayer.dispose();
	}
	
	public void setPlay(boolean v)
	{
		myWindGenerator.setPlay(v);
		validateSockPlay();
	}
	
	public void setWindSpeed(float v)
	{
		// A NaN speed is only logged and the current speed is kept. An equal speed causes no
		// update.
		if(Float.isNaN(v)) Log2.warning("Smoke.setWindSpeed(), windSpeed is Float.NaN");
		else if (myWindSpeed != v)
		{
			myWindSpeed = v;
			updateWindGenerator();
			reflectWind();
		}
	}
	
	private EventListener onWindGeneratorChange = new EventListener() {
		
		@Override
		public void onEvent (Event event)
		{
			reflectWind();
		}
	};
	
	private void reflectWind()
	{
		float windTurn = myWindGenerator.getValue();
		// Squaring makes the turn grow fast and caps it at 90 degrees. For example, a value of 5
		// gives 42.5 degrees, and 8 gives 108.8, which is capped to 90. The next line restores the
		// sign that squaring lost.
		float windTurnDeg = Math.min(90, windTurn * windTurn * 1.7f);
		if (windTurn < 0) windTurnDeg = -windTurnDeg;
		// The rotation is in radians, counted from 90 degrees, so a zero turn leaves the sock at
		// 90 degrees.
		mySockMc.setRotation((float)((90 - windTurnDeg) * Math.PI / 180));
		// The frame rate comes from mapping the absolute speed from the 2..12 range onto 0..100. A
		// zero result leaves the previous rate in place.
		int fps = (int)NumberUtils.mapRange(Math.abs(myWindSpeed), 2, 12, 0, 100);
		if (fps != 0) myPlayer.setFps((int)(fps / Log2.frameScale));
		validateSockPlay();
	}
	
	private void validateSockPlay()
	{
		boolean play = myWindGenerator.isPlay();
		myPlayer.setPlay(play);
	}
	
	private void updateWindGenerator()
	{
		DynamicWindSpeedGenerator g = myWindGenerator;
			
		float speed = myWindSpeed;
		float base = Math.abs(speed);
		g.setBaseValue(speed);
		// The radius is a fifth of the absolute speed. periodMin is (|speed| + 5) / 10. For
		// example, a speed of 5 gives radius 1 and a functor built with 0.25 and 1.
		g.setRadius(base / 5);
		
		float periodMin = Math.abs((base + 5) / 10);

		g.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(periodMin / 4, periodMin));
	}


}
