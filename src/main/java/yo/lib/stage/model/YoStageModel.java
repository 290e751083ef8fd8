package yo.lib.stage.model;

import rs.lib.color.ColorUtil;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.util.StringUtils;
import rs.lib.util.Ticker;

import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SunLevelToAirColorInterpolator;

/**
 * What the stage shows: the moment model (location, time, sun, weather) with the light and the sky
 * derived from it, and the play state. Changes of the moment model are passed on at once as a
 * YoStageModelDelta on onChange (a DataEvent).
 */
public class YoStageModel {
	private static SunLevelToAirColorInterpolator ourAirColorInterpolator;

	public String name;
	public String clipDir;
	public int appRole = 0;
	public MomentModel momentModel;
	public Moment moment;
	public LightModel light;
	public EggHuntModel eggHuntModel;
	/**
	 * Ticks once per frame while the stage plays.
	 */
	public Ticker ticker;
	public ChangeNotifier onChange = new ChangeNotifier();
	public ChangeNotifier onPlayChange = new ChangeNotifier();

	private SkyModel mySkyModel;
	private boolean myIsPlay = false;
	private boolean myHaveFun = true;
	private YoStageModelDelta myDelta;

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			MomentModelDelta md = (MomentModelDelta) ((DataEvent) e).data;
			YoStageModelDelta delta = requestDelta();
			delta.momentModelDelta = md;
			if (md.all || md.location != null) {
				delta.all = true;
			}
			if (md.day) delta.day = true;
			if (md.weather) {
				delta.weather = true;
				delta.air = true;
			}
			if (md.all || md.astro || md.weather || md.moment) {
				delta.light = true;
			}
			apply();
		}
	};

	public YoStageModel(MomentModel momentModel) {
		this.momentModel = momentModel;
		moment = momentModel.moment;
		light = new LightModel(momentModel);
		eggHuntModel = new EggHuntModel();
		ticker = new Ticker(16);
		mySkyModel = new SkyModel(this);
		momentModel.onChange.add(onMomentModelChange);
		requestDelta().all = true;
	}

	public void dispose() {
		momentModel.onChange.remove(onMomentModelChange);
		mySkyModel.dispose();
		ticker.dispose();
	}

	public YoStageModelDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new YoStageModelDelta();
		}
		return myDelta;
	}

	/**
	 * Dispatches the pending delta, if any; it is detached first, so listeners start a new one.
	 */
	public void apply() {
		if (myDelta == null) return;
		YoStageModelDelta delta = myDelta;
		if (delta.all) {
			delta.day = true;
			delta.weather = true;
			delta.light = true;
			delta.air = true;
		}
		myDelta = null;
		onChange.dispatch(new DataEvent<YoStageModelDelta>("change", delta));
		mySkyModel.apply();
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		ticker.setRunning(value);
		onPlayChange.dispatch(null);
	}

	public Location getLocation() {
		return momentModel.location;
	}

	public MomentDay getDay() {
		return momentModel.day;
	}

	public Weather getWeather() {
		return momentModel.weather;
	}

	public SkyModel getSkyModel() {
		return mySkyModel;
	}

	/**
	 * Holiday decorations and jokes are shown.
	 */
	public boolean haveFun() {
		return myHaveFun;
	}

	/**
	 * Wind speed along the screen plane, in m/s; NaN when unknown. Positive blows to the right.
	 */
	public float getWindSpeed2d() {
		Weather w = momentModel.weather;
		float speed = w.wind.speed.getValue();
		if (Float.isNaN(speed)) return Float.NaN;
		float direction = w.wind.direction.getValue();
		if (Float.isNaN(direction)) return speed;
		// The viewer looks north; wind from the west (270) blows to the right.
		return (float) (-Math.sin(Math.toRadians(direction)) * speed);
	}

	public void findColorTransform(float[] out, float distance) {
		findColorTransform(out, distance, "ground");
	}

	/**
	 * Fills out (a 4x5 colour transform) for a surface at the distance (meters) from the viewer:
	 * lit by the ambient light, then faded into the air colour with distance. Snow ("snow" type)
	 * reflects more light than ground.
	 */
	public void findColorTransform(float[] out, float distance, String type) {
		int lightColor = light.getAmbientLightColor();
		if (StringUtils.equal(type, "snow")) {
			lightColor = ColorUtil.mix(lightColor, 0xFFFFFF, 0.3f);
		}
		float air = 0;
		if (!Float.isNaN(distance)) {
			air = getAirAmount(distance);
		}
		int airColor = getAirColor();
		float keep = 1 - air;
		for (int i = 0; i < 20; i++) {
			out[i] = 0;
		}
		out[0] = ((lightColor >> 16) & 0xFF) / 255f * keep;
		out[4] = ((airColor >> 16) & 0xFF) * air;
		out[6] = ((lightColor >> 8) & 0xFF) / 255f * keep;
		out[9] = ((airColor >> 8) & 0xFF) * air;
		out[12] = (lightColor & 0xFF) / 255f * keep;
		out[14] = (airColor & 0xFF) * air;
		out[18] = 1;
	}

	/**
	 * The colour of the air near the horizon: the lowest sky colour, grey under overcast.
	 */
	private int getAirColor() {
		if (ourAirColorInterpolator == null) {
			ourAirColorInterpolator = new SunLevelToAirColorInterpolator();
		}
		float elevation = (float) momentModel.astro.sunMoonState.sun.elevation;
		int color = ourAirColorInterpolator.get(elevation);
		float overcast = momentModel.weather.sky.getOvercastTransitionPhase();
		if (overcast > 0) {
			color = ColorUtil.mix(color, ColorUtil.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, light.getOvercastSheetLightColor()), overcast);
		}
		return color;
	}

	/**
	 * Share of the air colour at the distance, 0..1: it grows towards the horizon distance and
	 * is thicker under overcast or precipitation.
	 */
	private float getAirAmount(float distance) {
		Weather w = momentModel.weather;
		float thickness = 0.5f;
		if (w.sky.precipitation.have()) {
			thickness = 0.8f;
		} else if (w.sky.getOvercastTransitionPhase() > 0) {
			thickness += 0.2f * w.sky.getOvercastTransitionPhase();
		}
		float amount = thickness * distance / SkyModel.HORIZON_DISTANCE;
		return Math.max(0, Math.min(1, amount));
	}
}
