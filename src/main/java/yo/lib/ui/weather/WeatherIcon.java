/*
 * Shows one weather picture from a texture array indexed by the frame constants below, adding a
 * cloud layer over rain, snow and thunderstorm frames. selectWeather asks the app's weather icon
 * picker for a frame index, takes the precipitation probability (or NaN when there is none) and
 * passes both to select. select skips repeated states, hides the sprite for UNSUPPORTED or -1,
 * creates the main and cloud images on first need, and sizes the sprite to the main image. Static
 * helpers sort frame indices into rain and snow, rank them by importance and intensity, and map
 * them to names.
 */
package yo.lib.ui.weather;

import rs.lib.display.Sprite;
import rs.lib.display.Image;
import rs.lib.display.Texture;

import yo.lib.AppContext;
import yo.lib.model.weather.model.Weather;

public class WeatherIcon extends Sprite {

	public static final float HORIZONTAL_PADDING = 4;

	/**
	 * Static fields initialize in textual order, so the constants below take 0 through 25 and
	 * INDEX ends at 26, the frame count that sizes the names array.
	 */
	private static int INDEX = 0;
	public static final int CLEAR = INDEX++;
	public static final int FAIR = INDEX++;
	public static final int PARTLY_CLOUDY = INDEX++;
	public static final int MOSTLY_CLOUDY = INDEX++;
	public static final int CLEAR_NIGHT = INDEX++;
	public static final int FAIR_NIGHT = INDEX++;
	public static final int PARTLY_CLOUDY_NIGHT = INDEX++;
	public static final int MOSTLY_CLOUDY_NIGHT = INDEX++;
	public static final int OVERCAST = INDEX++;
	public static final int LIGHT_RAIN = INDEX++;
	public static final int RAIN = INDEX++;
	public static final int HEAVY_RAIN = INDEX++;
	public static final int LIGHT_SNOW = INDEX++;
	public static final int SNOW = INDEX++;
	public static final int HEAVY_SNOW = INDEX++;
	public static final int THUNDERSTORM = INDEX++;
	public static final int UNSUPPORTED = INDEX++;
	public static final int DUST = INDEX++;
	public static final int FOG = INDEX++;
	public static final int HAZE = INDEX++;
	public static final int SMOKE = INDEX++;
	public static final int THICK_MIST = INDEX++;
	public static final int PRECIPITATION_CLOUD = INDEX++;
	public static final int THUNDERSTORM_CLOUD = INDEX++;
	public static final int LOCK = INDEX++;
	public static final int BOUNDS = INDEX++;
	private static String[] ourNames;
	static {
		// Runs after every constant is assigned, so each one is a valid slot; names do not always
		// echo the constant, e.g. OVERCAST maps to "cloudy".
		String[] a = new String[INDEX];
		a[CLEAR] = "clear";
		a[FAIR] = "fair";
		a[PARTLY_CLOUDY] = "partlyCloudy";
		a[MOSTLY_CLOUDY] = "mostlyCloudy";
		a[CLEAR_NIGHT] = "clear_night";
		a[FAIR_NIGHT] = "fair_night";
		a[PARTLY_CLOUDY_NIGHT] = "partlyCloudy_night";
		a[MOSTLY_CLOUDY_NIGHT] = "mostlyCloudy_night";
		a[OVERCAST] = "cloudy";
		a[LIGHT_RAIN] = "lightRain";
		a[RAIN] = "rain";
		a[HEAVY_RAIN] = "heavyRain";
		a[LIGHT_SNOW] = "lightSnow";
		a[SNOW] = "snow";
		a[HEAVY_SNOW] = "heavySnow";
		a[THUNDERSTORM] = "thunderstorm";
		a[UNSUPPORTED] = "unsupported";
		a[DUST] = "dust";
		a[FOG] = "fog";
		a[HAZE] = "haze";
		a[SMOKE] = "smoke";
		a[THICK_MIST] = "thickMist";
		a[PRECIPITATION_CLOUD] = "precipitationCloud";
		a[THUNDERSTORM_CLOUD] = "thunderCloud";
		a[LOCK] = "lock";
		a[BOUNDS] = "bounds";

		ourNames = a;
	}

	/**
	 * -1 means nothing selected yet; select treats it like UNSUPPORTED and hides the sprite.
	 */
	public int frameIndex = -1;
	/**
	 * NaN means no probability; because NaN never equals NaN, the early return in select never
	 * matches a stored NaN, so such a state is reapplied each call.
	 */
	private float myPrecipitationChance = Float.NaN;
	
	private Image myImage = null;
	private Image myPrecipitationCloud = null;
	
	/**
	 * Indexed by frame constant; needs a texture at every index passed to select, plus
	 * PRECIPITATION_CLOUD and THUNDERSTORM_CLOUD once a rain, snow or thunderstorm frame is shown.
	 */
	private Texture[] myTextures;
	
	public WeatherIcon(Texture[] textures) {
		myTextures = textures;
	}
	
	public void selectWeather(Weather w, boolean isNight) {
		int i = AppContext.getInstance().getWeatherIconPicker().pickForDayTime(w, isNight);
		// Probability is used only when precipitation data is present; otherwise NaN leaves the
		// picture fully opaque.
		float c = w.sky.precipitation.have() ? w.sky.precipitation.probability : Float.NaN;
		select(i, c);
	}

	private void select(int index, float precipitationChance) {
		if(frameIndex == index && myPrecipitationChance == precipitationChance) return; 
		
		frameIndex = index;
		myPrecipitationChance = precipitationChance;
		
		// Returning here before reading myTextures keeps index -1 from ever being used as an array
		// index.
		boolean visible = frameIndex != UNSUPPORTED && frameIndex != -1;
		setVisible(visible);
		if(!visible) return;

		Texture t = myTextures[index];
		// The main image is created once and later only retextured.
		if(myImage == null) {
			myImage = new Image(t);
			myImage.filtering = 1;
			addChild(myImage);
		}
		else myImage.setTexture(t);
		
		// Reset so a faded alpha left by an earlier precipitation frame does not carry over to a
		// clear or cloudy frame.
		myImage.setAlpha(1);
		
		// The main picture is faded by the chance, e.g. 0.3 gives alpha 0.3, while the cloud image
		// keeps its own alpha; the cloud image is created once and retextured on every call.
		if(isPrecipitation(index) || index == THUNDERSTORM) {
			if(!Float.isNaN(precipitationChance)) 
				myImage.setAlpha(precipitationChance);
			if(myPrecipitationCloud == null) {
				Texture tc = myTextures[PRECIPITATION_CLOUD];
				myPrecipitationCloud = new Image(tc);
				myPrecipitationCloud.filtering = 1;
				addChild(myPrecipitationCloud);
			}
			// Thunderstorm gets the thunder cloud, rain and snow the plain precipitation cloud.
			int ci = frameIndex == THUNDERSTORM ? THUNDERSTORM_CLOUD : PRECIPITATION_CLOUD;
			myPrecipitationCloud.setTexture(myTextures[ci]);
			myPrecipitationCloud.setVisible(true);
		}
		else if(myPrecipitationCloud != null) myPrecipitationCloud.setVisible(false);

		// Size follows the main image only, not the cloud layer.
		setSize(myImage.getWidth(), myImage.getHeight());
	}
	
	/**
	 * Copies the other icon's frame and chance through select, so a matching state is a no-op.
	 */
	public void copyFrom(WeatherIcon wi) {
		select(wi.frameIndex, wi.myPrecipitationChance);
	}

	/**
	 * Rain ranks 5, snow 4, everything else 0; e.g. HEAVY_SNOW gives 4 and FOG gives 0.
	 */
	public static int getImportanceIndex(int frameIndex) {
		int r;
		if(isRain(frameIndex)) r = 5;
		else if(isSnow(frameIndex)) r = 4;
		else r = 0;
		return r;
	}
	
	/**
	 * Light, normal and heavy map to 0, 1 and 2 for both rain and snow; any other frame, e.g.
	 * THUNDERSTORM, gives -1.
	 */
	public static int getIntensityIndex(int frameIndex) {
		int intensity;
		if(frameIndex == LIGHT_RAIN || frameIndex == LIGHT_SNOW) intensity = 0;
		else if(frameIndex == RAIN || frameIndex == SNOW) intensity = 1;
		else if(frameIndex == HEAVY_RAIN || frameIndex == HEAVY_SNOW) intensity = 2;
		else intensity = -1;
		return intensity;
	}
	
	public static boolean isRain(int frameIndex) {
		return frameIndex == RAIN || frameIndex == LIGHT_RAIN || frameIndex == HEAVY_RAIN;
	}
	
	public static boolean isSnow(int frameIndex) {
		return frameIndex == SNOW || frameIndex == LIGHT_SNOW || frameIndex == HEAVY_SNOW;
	}

	public static boolean isPrecipitation(int frameIndex) {
		return isRain(frameIndex) || isSnow(frameIndex);
	}

	public static String getName(int frame) {
		// No range check: -1 or 26 and above throw ArrayIndexOutOfBoundsException.
		return ourNames[frame];
	}

	/**
	 * Hands out the shared array itself, so a caller writing into it changes getName for everyone.
	 */
	public static String[] getNames() {
		return ourNames;
	}

}
