/*
 * Decides whether the snowman and the garlands are shown, from the stage model's date, season and
 * its haveFun flag. setStageModel registers for stage changes and runs update at once, and each
 * later change that touches the day or everything runs it again. update fires the matching change
 * notifier only when a flag actually flips. Call dispose to stop listening.
 */
package yo.lib.stage.landscape.monitors;

import java.util.Date;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.DateUtils;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class NewYearMonitor
{
	// DEBUG
	public static boolean DEBUG = false;

	public static final String EVENT_SNOWMAN_VISIBLE_CHANGE = "snowmanVisibleChange";
	public static final String EVENT_GARLANDS_VISIBLE_CHANGE = "garlandsVisibleChange";

	public NewYearMonitor(YoStageModel stageModel)
	{
		super();
		
		setStageModel(stageModel);
	}

	public void dispose()
	{
		if(myStageModel != null)
		{
			myStageModel.onChange.removeListener(onStageChange);
			myStageModel = null;
		}
	}

	public void update()
	{
		// update also needs a non-null stage model; without location info both flags keep their
		// previous values.
		if(myStageModel.getLocation().getInfo() == null) return;

		boolean b = false;

		boolean showAll = myStageModel.haveFun(); 
		
		Date today = myStageModel.moment.getLocalTime();
		// The snowman is only shown when the model's local date is the current date in the model's
		// time zone.
		boolean isLocationToday = DateUtils.daysBetween(today, DateUtils.getNowOffset(myStageModel.moment.getTimeZone())) == 0;
		boolean isAfterChristmas = DateUtils.compareDates(today, NewYear.CHRISTMAS_START, false) >= 0;
		boolean isBeforeNYEnd = DateUtils.compareDates(today, NewYear.NY_END, false) <= 0;
		
		boolean isBeforeNorthernsSummer = DateUtils.compareDates(today, NewYear.AVERAGE_SUMMER_START, false) <= 0;
		boolean isWinter = myStageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER);

		// show snowman
		b = showAll && isLocationToday && isWinter && (isAfterChristmas || isBeforeNorthernsSummer);
		// DEBUG forces both flags on, still dispatching only on change.
		if(DEBUG) b = true;
		if(myShowSnowman != b) 
		{
			myShowSnowman = b;
			Event e = new Event(EVENT_SNOWMAN_VISIBLE_CHANGE);
			onSnowmanVisibleChange.dispatch(e);
		}

		// show garlands
		b = showAll && (isAfterChristmas || isBeforeNYEnd);
		if(DEBUG) b = true;
		if(myShowGarlands != b)
		{
			myShowGarlands = b;
			Event e = new Event(EVENT_GARLANDS_VISIBLE_CHANGE);
			onGarlandsVisibleChange.dispatch(e);
		}
	}
	
	public boolean getShowSnoman()
	{
		return myShowSnowman;
	}
	
	public boolean toShowGarlands()
	{
		return myShowGarlands;
	}
	
	public void setStageModel(YoStageModel stageModel)
	{
		myStageModel = stageModel;

		if(myStageModel != null)
		{
			myStageModel.onChange.addListener(onStageChange);
			update();
		}
	}

	private EventListener onStageChange = new EventListener()
	{
		@Override
		public void onEvent(Event e)
		{
			@SuppressWarnings("unchecked")
			YoStageModelDelta delta = ((DataEvent<YoStageModelDelta>)e).data;
			// Only day or full changes run update; other stage changes leave the flags alone.
			if(delta.all || delta.day) update();
		}
	};
	
	private boolean myShowSnowman = false;
	private boolean myShowGarlands = false;

	public ChangeNotifier onSnowmanVisibleChange = new ChangeNotifier();
	public ChangeNotifier onGarlandsVisibleChange = new ChangeNotifier();
	
	private YoStageModel myStageModel;
}
