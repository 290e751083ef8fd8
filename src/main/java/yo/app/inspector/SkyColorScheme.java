/*
 * Keeps the stage renderer's colour map in step with the sky. start hooks changeListener to
 * stageModel.onChange and runs updateColors at once, and stop unhooks it. updateColors builds
 * currentColors for the current cloud type, or, while clouds change, builds maps for the current
 * and next types and blends them by the transition phase. applyCloudColors starts from one of
 * three preset maps (bright overcast, clear sky, dim) and derives background colours from the
 * overcast light or the sky gradient. The same currentColors map is handed to the renderer on
 * every update.
 */
package yo.app.inspector;

import java.util.HashMap;

import rs.lib.Config;
import rs.lib.Log2;
import rs.lib.display.StageThemeInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.color.ColorHolder;
import rs.lib.color.ColorUtil;
import rs.lib.display.DisplayList;
import rs.lib.util.NumberUtils;
import rs.lib.util.StringUtils;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherSky;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.model.SkyModel;

/**
 * Builds the inspector's text and background colours from the current cloud type and sun altitude,
 * and pushes them to the stage on every stage model change while started.
 */
public class SkyColorScheme {
	private DisplayList stage;
	private YoStageModel stageModel;
	/**
	 * fromColors and toColors are scratch maps that are rebuilt on each transition update.
	 * currentColors is the map handed to the renderer.
	 */
	private HashMap<String, Object> currentColors;
	private HashMap<String, Object> fromColors;
	private HashMap<String, Object> toColors;
	private HashMap<String, Object> overcastBrightColors;
	private HashMap<String, Object> clearSkyColors;
	private HashMap<String, Object> dimColors;
	/**
	 * Sun elevation thresholds in the same units as sun.elevation. At or above twilightAngle the
	 * day path runs, and below it the night path runs.
	 */
	private static float horizonAngle = 0;
	private static float twilightAngle = -7;
	private EventListener changeListener = new EventListener() {
		public void onEvent(Event e) {
			updateColors();
		}
	};
	/**
	 * Only these keys move between maps in copyColors. focusColor is not among them, so it only
	 * enters a map when applyCloudColors writes it.
	 */
	private String[] sharedKeys = new String[]{"alpha", "color", "backgroundAlpha", "backgroundColor", "denseBackgroundAlpha", "minorColor", "darkBackgroundColor", "highlightColor"};
	/**
	 * Scratch HSB holder shared by all colour steps. Each derivation starts with toHsb, and later
	 * setSaturation and setBrightness calls build on what earlier ones left, so the dark variants
	 * keep the hue and saturation of their base colour.
	 */
	ColorHolder colorHolder = new ColorHolder();

	public SkyColorScheme(DisplayList stage, YoStageModel stageModel){
		this.stage = stage;
		this.stageModel = stageModel;
		currentColors = new HashMap<String, Object>();
		fromColors = new HashMap<String, Object>();
		toColors = new HashMap<String, Object>();
		// Each of the three presets fills all eight sharedKeys, so copyColors never reads a
		// missing key from them.
		HashMap<String, Object> colors = new HashMap<String, Object>();
		colors.put("color", 0xffffff);
		colors.put("alpha", 1F);
		colors.put("minorColor", 0xffffff);
		// 0.8 on high-density devices that are not flagged low-end, and 0.6 otherwise.
		colors.put("backgroundAlpha", Config.isHighDensity && !Log2.isLowEnd ? 0.8F : 0.6F);
		colors.put("backgroundColor", 0xacb0b5);
		colors.put("darkBackgroundColor", 0x8c9096);
		colors.put("denseBackgroundAlpha", 0.9F);
		colors.put("highlightColor", 0x67a130);
		this.overcastBrightColors = colors;
		colors = new HashMap<String, Object>();
		colors.put("color", 0xffffff);
		colors.put("alpha", 1F);
		colors.put("minorColor", 0xffffff);
		colors.put("backgroundAlpha", Config.isHighDensity && !Log2.isLowEnd ? 0.9F : 0.65F);
		colors.put("backgroundColor", 0x5e97c2);
		colors.put("darkBackgroundColor", 0x6186a3);
		colors.put("denseBackgroundAlpha", 0.9F);
		colors.put("highlightColor", 0x67a130);
		this.clearSkyColors = colors;
		colors = new HashMap<String, Object>();
		colors.put("color", 0xeeeeee);
		colors.put("alpha", 0.6F);
		colors.put("minorColor", 0xeeeeee);
		colors.put("backgroundAlpha", 0.55F);
		colors.put("backgroundColor", 0x202020);
		colors.put("darkBackgroundColor", 0x000000);
		colors.put("denseBackgroundAlpha", 0.9F);
		colors.put("highlightColor", 0x355219);
		this.dimColors = colors;
    }

    public void stop(){
		stageModel.onChange.remove(changeListener);
    }

    public void start(){
		stageModel.onChange.add(changeListener);
		updateColors();
    }

    private void updateColors(){
        WeatherSky sky = stageModel.momentModel.weather.sky;
        String type = sky.clouds.getValue();
        String nextType = sky.cloudsNext.getValue();
        float transitionPhase = sky.getCloudsTransitionPhase();
        // A phase of 0 means no cloud change is under way, so only the current type is built,
        // directly into currentColors.
        if (transitionPhase == 0) {
            applyCloudColors(currentColors, type);
		}
        else {
			applyCloudColors(fromColors, type);
			applyCloudColors(toColors, nextType);
			// The copy runs first so that keys blendColors leaves alone (alpha,
			// denseBackgroundAlpha, highlightColor) come from the outgoing type.
			copyColors(fromColors, currentColors);
			blendColors(fromColors, toColors, currentColors, transitionPhase);
        }
		StageThemeInfo themeInfo = stage.getRenderer();
        themeInfo.setColors(currentColors);
        themeInfo.apply();
    }

	/**
	 * Fills the given map with a full colour set for the cloud value. Overcast is driven by the
	 * overcast sheet light, and every other value picks day or night colours by sun elevation.
	 */
	private void applyCloudColors(HashMap<String, Object> colors, String value) {
        MomentModel live = stageModel.momentModel;
		Weather w = stageModel.getWeather();
		double sunAltitude = live.astro.sunMoonState.sun.elevation;
		// Switches to the darker focus colour once elevation drops below -1. For example, -0.5
		// keeps 0x2b6794.
		int focusColor = sunAltitude < -1 ? 0x1b3853 : 0x2b6794;
		colors.put("focusColor", focusColor);
		if (StringUtils.equal(value, "overcast")) {
			int lightColor = stageModel.light.getOvercastSheetLightColor();
			ColorUtil.toHsb(lightColor, colorHolder);
			float f  = colorHolder.getBrightness();
			// Above 0.75 light brightness, the bright overcast preset is used with a greyish
			// background. The tinted top colour gets saturation 0.1 and brightness 0.05 lower,
			// capped at 0.65. The dark variant is 0.1 lower, floored at 0. For example, a tinted
			// brightness of 0.9 gives 0.65 and 0.55.
			if (f > 0.75) {
				int color = SkyModel.TOP_OVERCAST_COLOR;
				color = ColorUtil.multiply(color, lightColor);
				ColorUtil.toHsb(color, colorHolder);
				colorHolder.setSaturation(0.1F);
				f = colorHolder.getBrightness() - 0.05F;
				if (f > 0.65F) f = 0.65F;
				colorHolder.setBrightness(f);
				color = ColorUtil.fromHsb(colorHolder);
				float darkBrightness = f - 0.1f < 0 ? 0 : f - 0.1f;
				colorHolder.setBrightness(darkBrightness);
				int color2 = ColorUtil.fromHsb(colorHolder);
				copyColors(overcastBrightColors, colors);
				colors.put("backgroundColor", color);
				colors.put("darkBackgroundColor", color2);

			}
            else {
				// Dimmer light uses the dim preset with the tinted bottom colour made 0.05
				// brighter, capped at 1. The dark variant takes 0.15 from the uncapped value, so
				// it sits 0.10 below the tinted brightness, floored at 0.1.
				int color = SkyModel.BOTTOM_OVERCAST_COLOR;
				color = ColorUtil.multiply(color, lightColor);
				ColorUtil.toHsb(color, colorHolder);
				float brightness = colorHolder.getBrightness() + 0.05F;
				colorHolder.setBrightness(Math.min(brightness, 1F));
				color = ColorUtil.fromHsb(colorHolder);
				brightness -= 0.15f;
				if (brightness < 0.1F) brightness = 0.1F;
				colorHolder.setBrightness(brightness);
				int color2 = ColorUtil.fromHsb(colorHolder);
				copyColors(dimColors, colors);
				colors.put("backgroundColor", color);
				colors.put("darkBackgroundColor", color2);
				// f is the light brightness, at most 0.75 here. map carries it from the 0.75..0.3
				// range onto 1..dim alpha (0.6), so brighter light keeps the text more opaque.
				colors.put("alpha", NumberUtils.map(f, 0.75F, 0.3F, 1F, (Float)dimColors.get("alpha")));
			}
		}
        else {
            float focusRatio = 1;
            if (sunAltitude >= twilightAngle) { // day time
				copyColors(clearSkyColors, colors);
				float colorRatio = 127;
				// The background starts from the sky gradient colour at ratio 127, and the
				// branches below derive both background shades from its HSB values.
				int color = stageModel.getSkyModel().findGradientColorForRatio((int)colorRatio);
				ColorUtil.toHsb(color, colorHolder);
				// Background alpha is 0.45 for clear, 0.8 for partlyCloudy, and otherwise the
				// clear-sky preset's 0.9 or 0.65.
				float backgroundAlpha = (Float)clearSkyColors.get("backgroundAlpha");
				if (StringUtils.equal(value, "clear")) {
					backgroundAlpha = 0.45F;
				}
				else if (StringUtils.equal(value, "partlyCloudy")){
					backgroundAlpha = 0.8F;
				}
				// fade towards the dim scheme as the sun approaches the twilight angle
				if (sunAltitude < 7) {
					// focusRatio runs from 0 at elevation 7 to 1 at twilightAngle (-7). For
					// example, elevation 0 gives 0.5, text alpha 1-(1-0.6)*0.5 = 0.8, and a clear
					// background alpha of 0.45*(1-0.4) = 0.27.
					focusRatio = (float)((sunAltitude - 7) / (twilightAngle - 7));
					colors.put("alpha", 1F - (1F - (Float)dimColors.get("alpha")) * focusRatio);
					backgroundAlpha *= (1 - focusRatio * 0.8F);
				}
				colors.put("backgroundAlpha", backgroundAlpha);
				// Brightness ceiling is 0.7 on high-density devices that are not low-end and 0.8
				// otherwise. It drops to 0.55 when visibility resolves below 600.
				float maxBrightness = Config.isHighDensity && !Log2.isLowEnd ? 0.7F : 0.8F;
				if (w.visibility.resolveDistance() < 600) {
					maxBrightness = 0.55f;
				}
				if (StringUtils.equal(value, "mostlyCloudy")) {
					// mostlyCloudy fixes saturation at 0.25 and sets the background 0.05 below the
					// gradient brightness, up to the ceiling. The dark variant is 0.1 lower,
					// floored at 0.
					colorHolder.setSaturation(0.25F);
					float f = colorHolder.getBrightness() - 0.05F;
					if (f > maxBrightness) f = maxBrightness;
					colorHolder.setBrightness(f);
					int color2 = ColorUtil.fromHsb(colorHolder);
					f -= 0.1F;
					if (f > maxBrightness) f = maxBrightness;
					if (f < 0) f = 0;
					colorHolder.setBrightness(f);
					int color3 = ColorUtil.fromHsb(colorHolder);
					colors.put("backgroundColor", color2);
					colors.put("darkBackgroundColor", color3);
				}
                else if (StringUtils.equal(value, "partlyCloudy")) {
					float f = 0F;
					// Saturation is capped at 0.4 and brightness at the ceiling. The dark variant
					// is the background brightness minus 0.1.
					if (colorHolder.getSaturation() > 0.4F) colorHolder.setSaturation(0.4F);
					f = colorHolder.getBrightness() + f;
					if (f > maxBrightness) f = maxBrightness;
					colorHolder.setBrightness(f);
					int color2 = ColorUtil.fromHsb(colorHolder);
					f = f - 0.1F;
					colorHolder.setBrightness(f);
					int color3 = ColorUtil.fromHsb(colorHolder);
					colors.put("backgroundColor", color2);
					colors.put("darkBackgroundColor", color3);
				}
                else {
					// Any other cloud value takes the same steps as partlyCloudy and differs only
					// in the background alpha chosen above.
					float f = 0F;
					if (colorHolder.getSaturation() > 0.4F) colorHolder.setSaturation(0.4F);
					f = colorHolder.getBrightness() + f;
					if (f > maxBrightness) f = maxBrightness;
					colorHolder.setBrightness(f);
					int color2 = ColorUtil.fromHsb(colorHolder);
					f = f - 0.1F;
					colorHolder.setBrightness(f);
					int color3 = ColorUtil.fromHsb(colorHolder);
					colors.put("backgroundColor", color2);
					colors.put("darkBackgroundColor", color3);
				}
            }
            else {
				if (sunAltitude > twilightAngle) {
					focusRatio = (float)((sunAltitude - horizonAngle) / (twilightAngle - horizonAngle));
                }
				// Below twilightAngle, the dim preset is used with the gradient colour at ratio 0.
				// The background is made 0.15 brighter, and the dark background goes back to the
				// base brightness.
				copyColors(dimColors, colors);
				int color = stageModel.getSkyModel().findGradientColorForRatio(0);
				ColorUtil.toHsb(color, colorHolder);
				float brightness = colorHolder.getBrightness() + 0.15F;
				colorHolder.setBrightness(brightness);
				int color2 = ColorUtil.fromHsb(colorHolder);
				brightness -= 0.15;
				colorHolder.setBrightness(brightness);
				color = ColorUtil.fromHsb(colorHolder);
				if (sunAltitude > twilightAngle) {
					color2 = ColorUtil.mix(0x4c525a, color2, focusRatio);
					color = ColorUtil.mix(0x3d4044, color, focusRatio);
				}
				colors.put("backgroundColor", color2);
				colors.put("darkBackgroundColor", color);
			}
		}
    }

	/**
	 * Writes into its third argument, which updateColors passes as currentColors. Background
	 * colours and backgroundAlpha are interpolated by phase, and text colours switch at 0.5. For
	 * example, phase 0.25 with alphas 0.45 and 0.8 gives 0.5375 and keeps the from text colours.
	 */
	private void blendColors(HashMap<String, Object> from, HashMap<String, Object> to, HashMap<String, Object> toColors, float phase) {
		toColors.put("backgroundColor", ColorUtil.mix(
				(Integer)from.get("backgroundColor"),
				(Integer)to.get("backgroundColor"),
				phase
		));
		toColors.put("darkBackgroundColor", ColorUtil.mix(
				(Integer)from.get("darkBackgroundColor"),
				(Integer)to.get("darkBackgroundColor"),
				phase
		));
		toColors.put("backgroundAlpha", NumberUtils.map(
				phase,
				0,
				1,
				(Float)from.get("backgroundAlpha"),
				(Float)to.get("backgroundAlpha")
		));
		toColors.put("color",  phase < 0.5 ? from.get("color") : to.get("color"));
		toColors.put("minorColor",  phase < 0.5 ? from.get("minorColor") : to.get("minorColor"));
	}

	/**
	 * Overwrites only the sharedKeys entries in the target and leaves others, such as focusColor,
	 * as they were.
	 */
	private void copyColors(HashMap<String, Object> from, HashMap<String, Object> to) {
		int N = sharedKeys.length;
		for(int i = 0; i < N; i++){
			String key = sharedKeys[i];
			to.put(key, from.get(key));
		}
	}

}
