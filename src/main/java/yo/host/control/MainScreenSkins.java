/*
 * Builds the main screen's visual theme. The constructor registers one Theme.Skinner per control
 * class, some also keyed by a style name such as "tv-button" or "background". It then cuts scaled
 * textures from the shared UI atlas and derives five font styles from the UI scale and the screen
 * flags in Config. Each skinner's apply casts its target to the expected control type and sets
 * skins, paddings, sizes and fonts from the textures and fonts this theme built. Most backgrounds
 * are ThemeSkin wrappers that name colour and alpha keys such as "backgroundColor" and
 * "backgroundAlpha" instead of fixed values, and most sizes are base numbers multiplied by scale.
 */
package yo.host.control;

import rs.lib.Config;
import rs.lib.Log2;
import rs.lib.controls.Button;
import rs.lib.controls.Control;
import rs.lib.controls.SkinnedControl;
import rs.lib.controls.Theme;
import rs.lib.controls.ThemeSkin;
import rs.lib.ui.UiManager;
import rs.lib.display.Image;
import rs.lib.display.Quad;
import rs.lib.display.DisplayObject;
import rs.lib.geom.Rectangle;
import rs.lib.display.Texture;
import rs.lib.image.NineSliceImage;
import rs.lib.image.ScalableImage;
import rs.lib.image.ThreeSliceImage;
import rs.lib.locale.LocaleManager;
import rs.lib.text.FontStyle;
import rs.lib.text.TextStyle;
import rs.lib.texture.NineSliceTexture;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.ThreeSliceTexture;
import yo.app.hud.BackgroundPanel;
import yo.app.hud.IconHolder;
import yo.app.hud.WeatherIcon2;
import yo.lib.AppContext;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.TimeLabel;
import yo.lib.ui.copyrightBar.CopyrightBar;
import yo.lib.ui.crumbBar.CrumbBar;
import yo.lib.ui.forecastPanel.DayTile;
import yo.lib.ui.forecastPanel.DayTileSeparator;
import yo.lib.ui.forecastPanel.ForecastPanel;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;
import yo.lib.ui.inspector.phone.PhoneInspector;
import yo.lib.ui.timeBar.TemperatureLayer;
import yo.lib.ui.timeBar.TimeBar;
import yo.lib.ui.timeBar.TimeBarCursor;
import yo.lib.ui.weather.WeatherStatePanel;
import yo.tv.TvButton;

public class MainScreenSkins  extends Theme{

	/**
	 * These statics are public and mutable and are read when a fill is built, so a change affects
	 * only fills that createPanelFill, createTileFill or ForecastPanelSkin create afterwards.
	 */
	public static float panelAlpha = 0.55f;
	public static float tileAlpha = 0.55f;
	public static int panelColor = 0x7d7d7d;
	public static int accentColor = 0x7d7d7d;
	public static int whiteColor = 0xffffff;
	public static int grayColor = 0x2b6794;
	public static float unitScale = 1;
	/**
	 * Copied from the UiManager in the constructor; pixel sizes here are base values times this,
	 * e.g. 40 * 2 = 80 for the live button radius at scale 2.
	 */
	private float scale = 1;
	/**
	 * The textures below are cut once in the constructor, and skinners wrap them in fresh image
	 * objects on each apply.
	 */
	private ThreeSliceTexture liveButtonSkin;
	private Texture rectSkin;
	private NineSliceTexture roundRectSkin;
	private NineSliceTexture roundTabSkin;
	private NineSliceTexture tempIndicatorSkin;
	private ThreeSliceTexture timeStripeSkin;
	/**
	 * Stays null when the atlas has no "day-tile-separator" texture; DayTileSeparatorSkin checks
	 * for that.
	 */
	private ThreeSliceTexture separatorSkin;
	private Texture liveMarkSkin;
	private Texture cursorLiveSkin;
	private Texture cursorCurrentSkin;
	/**
	 * Loaded only when Config.tv is set and otherwise null; TimeBarSkin attaches focused cursor
	 * images only when these are non-null.
	 */
	private Texture cursorLiveFocusedSkin;
	private Texture cursorCurrentFocusedSkin;

	/**
	 * The skinners read the texture and font fields when apply runs, so those fields must be set
	 * before any skinner is applied; the constructor assigns them after registering the skinners.
	 */
	public MainScreenSkins(UiManager uiManager) {
		scale = uiManager.scale;

		// Plain Button gets the rounded background, while the three-argument calls register
		// variants of the same class keyed by a style name.
		addSkin(new ButtonBackgroundSkin(), Button.class);
		addSkin(new AlarmPromptButtonSkin(), Button.class, "alarm-prompt-button");
		addSkin(new LiveButtonSkin(), Button.class, "yo-live-button");
		addSkin(new TransparentButtonSkin(), Button.class, "yo-transparent-button");
		addSkin(new RoundButtonSkin(), Button.class, "tv-button");
		// Registered against the SkinnedControl base class rather than a concrete control type.
		addSkin(new ToggleButtonSkin(), SkinnedControl.class);
		// DarkButtonSkin casts its target to SkinnedControl, so IconHolder must be one.
		addSkin(new DarkButtonSkin(), IconHolder.class);

		addSkin(new ForecastIconSkin(), WeatherIcon2.class);

		addSkin(new TimeLabelSkin(), TimeLabel.class);
		addSkin(new TimeIndicatorSkin(), TimeIndicator.class);

		addSkin(new InspectorFolderSkin(), InspectorFolder.class);
		addSkin(new TemperatureIndicatorSkin(), TemperatureIndicator.class);
		// PhoneInspector and ClassicInspector each get a plain variant that sets only fonts and a
		// "background" variant that also attaches a rounded-rect skin.
		addSkin(new PhoneInspectorSkin(),	PhoneInspector.class);
		addSkin(new PhoneInspectorBackgroundSkin(),	PhoneInspector.class, "background");
		addSkin(new ClassicInspectorSkin(),	ClassicInspector.class);
		addSkin(new  ClassicInspectorBackgroundSkin(),	ClassicInspector.class, "background");

		addSkin(new CrumbBarSkin(), CrumbBar.class);
		addSkin(new ReloadIconsSkin(), BackgroundPanel.class);
		addSkin(new CopyrightBarSkin(), CopyrightBar.class);
		addSkin(new TimeBarSkin(), TimeBar.class);
		addSkin(new ForecastPanelSkin(), ForecastPanel.class);
		addSkin(new DayTileSkin(), DayTile.class);
		addSkin(new DayTileSeparatorSkin(), DayTileSeparator.class);
		addSkin(new ReloadButtonSkin(), WeatherStatePanel.class);
		
		addSkin(new TvButtonSkin(), TvButton.class);

		TextureAtlas atlas = AppContext.getInstance().uiAtlas;

		// At scale 2 the radius is 80 and shadowRadius 20, passed with horizontal orientation.
		float radius = 40*scale;
		float shadowRadius = 10*scale;
		this.liveButtonSkin = new ThreeSliceTexture(atlas.getTexture("live-button-up"), radius, shadowRadius, ThreeSliceTexture.HORIZONTAL);
		this.rectSkin = atlas.getTexture("rect");
		Texture texture = atlas.getTexture("round-rect");
		// Rectangle(8, 8, 11, 10) times scale, not floored, unlike the round-tab rectangle below.
		Rectangle rect = new Rectangle(8 * scale, 8 * scale, 11 * scale, 10 * scale);
		this.roundRectSkin = new NineSliceTexture(texture, rect);

		texture = atlas.getTexture("round-tab");
		// Each value is floored to whole pixels; at scale 1.5 this gives 7, 7, 30 and 9.
		rect = new Rectangle(
				(float)Math.floor(5 * scale),
				(float)Math.floor(5 * scale),
				(float)Math.floor(20 * scale),
				(float)Math.floor(6 * scale));
		this.roundTabSkin = new NineSliceTexture(texture, rect);
		
		texture = atlas.getTexture("temperature-indicator-rect-with-expand-mark");
		// Large screens move the rectangle's x from 26 to 52 (times scale); the other three values
		// are unchanged.
		if (Config.largeScreen) {
			rect = new Rectangle(52 * scale, 6 * scale, 26 * scale, 26 * scale);			
		} else {
			rect = new Rectangle(26 * scale, 6 * scale, 26 * scale, 26 * scale);
		}
		this.tempIndicatorSkin = new NineSliceTexture(texture, rect);

		texture = atlas.getTexture("time-stripe-round");
		this.timeStripeSkin = new ThreeSliceTexture(texture, 28 * scale, 10 * scale);

		// the separator texture is optional
		texture = atlas.getTexture("day-tile-separator");
		if (texture != null) {
			// Vertical three-slice with 14 and 58 (times scale) as its sizes.
			separatorSkin = new ThreeSliceTexture(texture, 14*scale, 58*scale, ThreeSliceTexture.VERTICAL);
		}

		this.liveMarkSkin = atlas.getTexture("live-mark");
		// TV builds use the "cursor-tv" texture as the live cursor.
		this.cursorLiveSkin = atlas.getTexture(Config.tv ? "cursor-tv" : "cursor-live");
		this.cursorCurrentSkin = atlas.getTexture("cursor-current");
		if (Config.tv) {
			this.cursorLiveFocusedSkin = atlas.getTexture("cursor-live-focused");
			this.cursorCurrentFocusedSkin = atlas.getTexture("cursor-current-focused");
		}
				
		// These font style fields are not declared in this class; the size helpers below already
		// multiply by scale and round.
		smallFontStyle = new FontStyle("sans-serif", smallFontSize());
		mediumFontStyle = new FontStyle("sans-serif", mediumFontSize());
		timeFontStyle = new FontStyle("sans-serif", timeFontSize());
		temperatureFontStyle = new FontStyle("sans-serif", temperatureFontSize());
		largeFontStyle = new FontStyle("sans-serif-light", largeFontSize());
	}

	@Override
	protected void doInit() {
	}
	
	/**
	 * Button skinners call this first so they can override single values afterwards, as
	 * AlarmPromptButtonSkin and RoundButtonSkin do. At scale 1 the visible minimum is 66×66 while
	 * the touch area is 88×88.
	 */
	private void applyButtonDefaults(Button b) {
		b.setPaddingTop(8 * this.scale);
		b.setPaddingBottom(8 * this.scale);
		b.setPaddingLeft(16 * this.scale);
		b.setPaddingRight(16 * this.scale);
		b.setGap(12*this.scale);
		b.setMinWidth(66*this.scale);
		b.setMinHeight(66*this.scale);
		b.minTouchWidth = 88 * this.scale;
		b.minTouchHeight = 88 * this.scale;
		b.fontStyle = this.mediumFontStyle;
		b.setAlphaKey("alpha");
		b.setColorKey("color");
	}

	/**
	 * Uses the fixed accentColor at panelAlpha rather than theme keys.
	 */
	private Quad createPanelFill() {
		Quad n = new Quad();
		n.setColor(accentColor);
		n.setAlpha(panelAlpha);
		return n;
	}
	
	/**
	 * A ThemeSkin built without a display object; the secondary alpha is set to 0 before its key
	 * is set, and both colour slots use darkBackgroundColor.
	 */
	private ThemeSkin createDarkBackgroundSkin() {
		ThemeSkin skin = new ThemeSkin();
		skin.setColorKey("darkBackgroundColor");
		skin.setSecondaryAlpha(0);
		skin.setSecondaryAlphaKey("backgroundAlpha");
		
		skin.setSecondaryColorKey("darkBackgroundColor");
		return skin;
	}

	/**
	 * Quad panel whose primary colour key is darkBackgroundColor and secondary is backgroundColor,
	 * the reverse of createRoundRectSkin; used by forecast icons, day tiles and as the separator
	 * fallback.
	 */
	private Control createPanelSkin() {
		Quad fill = new Quad();
		ThemeSkin skin = new ThemeSkin(fill);
		skin.name = "skin";
		skin.setAlphaKey("backgroundAlpha");
		
		skin.setColorKey("darkBackgroundColor");
		skin.setSecondaryAlphaKey("backgroundAlpha");
		skin.setSecondaryColorKey("backgroundColor");
		
		return skin;
	}

	private DisplayObject createTileFill() {
		Quad n = new Quad();
		n.setColor(accentColor);
		n.setAlpha(tileAlpha);
		return n;
	}

	/**
	 * Solid Quad coloured by the focusColor key at full alpha, used by the round, toggle, TV
	 * button and day tile skinners; each call returns a new instance.
	 */
	private ThemeSkin createFocusSkin() {
		Quad r = new Quad();
		ThemeSkin skin = new ThemeSkin(r);
		skin.name = "skin";
		skin.setSecondaryAlpha(1);
		skin.setColorKey("focusColor");
		skin.setAlpha(1);
		return skin;
	}

	/**
	 * Wraps a new NineSliceImage over the shared roundRectSkin texture; used for round buttons,
	 * time indicators and weather state panels.
	 */
	private Control createRoundRectSkin() {

		NineSliceImage rskin = new NineSliceImage(roundRectSkin);
		ThemeSkin skin = new ThemeSkin(rskin);
		skin.setAlphaKey("backgroundAlpha");
		skin.setColorKey("backgroundColor");
		skin.setSecondaryAlphaKey("backgroundAlpha");
		skin.setSecondaryColorKey("darkBackgroundColor");
		return skin;
	}

	/**
	 * Large screens and TV share the bigger size; at scale 1.5 that is 63 versus 54.
	 */
	private int mediumFontSize() {
		if (Config.largeScreen || Config.tv) {
			return Math.round(42 * this.scale);			
		}
		else {
			return Math.round(36 * this.scale);
		}
	}

	/**
	 * The remaining helpers branch only on Config.smallScreen. Math.round on a float returns an
	 * int, e.g. 34 * 1.25 = 42.5 rounds to 43.
	 */
	private int smallFontSize() {
		if (Config.smallScreen) {
			return Math.round(30 * this.scale);
		}
		else {
			return Math.round(34 * this.scale);
		}
	}

	/**
	 * 42 on small screens against 70 elsewhere, the largest gap between the two branches of any
	 * helper except largeFontSize.
	 */
	private int timeFontSize() {
		if (Config.smallScreen) {
			return Math.round(42 * this.scale);	
		}
		else{
			return Math.round(70 * this.scale);
		}
	}

	private int temperatureFontSize() {
		if (Config.smallScreen) {
			return Math.round(24 * this.scale);	
		}
		else {
			return Math.round(36 * this.scale);
		}
	}

	/**
	 * The constructor pairs this size with the light sans-serif face.
	 */
	private int largeFontSize() {
		if (Config.smallScreen) {
			return Math.round(86 * this.scale);	
		}
		else {
			return Math.round(100 * this.scale);
		}
	}

	/**
	 * Up and focus skins each get their own ThreeSliceImage over the same texture, and both are
	 * mirrored with scaleX -1 in right-to-left locales.
	 */
	private class LiveButtonSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			Button b = (Button)target;

			TextureAtlas atlas = AppContext.getInstance().uiAtlas;
			ThreeSliceImage b1 = new ThreeSliceImage(liveButtonSkin);
			if (LocaleManager.rightToLeft) b1.setScaleX(-1);
			ThemeSkin skin = new ThemeSkin(b1);
			skin.name = "skin";
			skin.setAlphaKey("backgroundAlpha");
			skin.setColorKey("backgroundColor");
			skin.setSecondaryAlphaKey("backgroundAlpha");
			skin.setSecondaryColorKey("darkBackgroundColor");
			b.setAlphaKey("alpha");
			b.setColorKey("color");
			// Overwrites the "skin" name set above, so the up skin ends up named "liveButton
			// upSkin".
			skin.name = "liveButton upSkin";
			b.setUpSkin(skin);

			ThreeSliceImage b2 = new ThreeSliceImage(liveButtonSkin);
			if (LocaleManager.rightToLeft) b2.setScaleX(-1);

			ThemeSkin skin2 = new ThemeSkin(b2);
			skin2.name = "skin";
			// Same settings as createFocusSkin, but over the three-slice shape instead of a Quad.
			skin2.setSecondaryAlpha(1);
			skin2.setColorKey("focusColor");
			skin2.setAlpha(1);
			b.setFocusSkin(skin2);
			b.setFocusable(true);

			// The int casts truncate: at scale 1.3 the gap is 31 (from 31.2) and the small-screen
			// left padding 20 (from 20.8).
			b.setGap((int)(24*scale));
			int leftPadding;
			int rightPadding;
			if (Config.smallScreen) {
				b.setPaddingTop(0 * scale);
				b.setPaddingBottom(0*scale);
				leftPadding = (int)(16*scale);
				rightPadding = (int)(10*scale);
			}
			else {
				b.setPaddingTop((int)(20*scale));
				b.setPaddingBottom((int)(20*scale));
				leftPadding = (int)(40*scale);
				rightPadding = (int)(40*scale);
			}
			// left-to-right layouts get the horizontal paddings the other way round
			if (!LocaleManager.rightToLeft) {
				// Example, small screen at scale 1: left 16 and right 10 become left 10 and right
				// 16.
				int t = leftPadding;
				leftPadding = rightPadding;
				rightPadding = t;
			}
			
			b.setPaddingLeft(leftPadding);
			b.setPaddingRight(rightPadding);
			b.setTextStyle(new TextStyle(mediumFontStyle));
			b.setMinHeight((int)(70*scale));
			// The touch area is taller than it is wide, 60 by 150 at scale 1, against a 70 minimum
			// height.
			b.minTouchWidth = 60*scale;
			b.minTouchHeight = 150*scale;

			Image liveMarkBitmap = new Image(atlas.getTexture("live-rewind"));
			b.setIcon(liveMarkBitmap);
			// The rewind icon is flipped for right-to-left and its pivot moved 10 units the other
			// way, matching the icon side chosen below.
			if (LocaleManager.rightToLeft) {
				liveMarkBitmap.setScaleX(-1);
				liveMarkBitmap.setPivotX(liveMarkBitmap.getPivotX()+10*scale);
			}
			else {
				liveMarkBitmap.setPivotX(liveMarkBitmap.getPivotX()-10*scale);
			}
			b.setColor(0xffffff);
			b.setIconAlign(LocaleManager.rightToLeft ? Button.ICON_RIGHT : Button.ICON_LEFT);
		}
	}

	private class ButtonBackgroundSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			Button b = (Button)target;
			applyButtonDefaults(b);
			NineSliceImage rskin = new NineSliceImage(roundRectSkin);
			ThemeSkin skin = new ThemeSkin(rskin);
			skin.name = "skin";
			skin.setAlphaKey("backgroundAlpha");
			skin.setColorKey("backgroundColor");
			skin.setSecondaryAlphaKey("backgroundAlpha");
			skin.setSecondaryColorKey("darkBackgroundColor");
			b.setUpSkin(skin);
		}
	}
	private class AlarmPromptButtonSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			Button b = (Button)target;
			applyButtonDefaults(b);

			// After the defaults, padding becomes 16 on all sides, and the skin uses fixed colour
			// 0x222222 at alpha 0.8 and 0.4 instead of theme keys.
			float pw = 16 * scale;
			float ph = 16 * scale;
			b.setPaddingLeft(pw);
			b.setPaddingRight(pw);
			b.setPaddingTop(ph);
			b.setPaddingBottom(ph);
			NineSliceImage rskin = new NineSliceImage(roundRectSkin);
			ThemeSkin skin = new ThemeSkin(rskin);
			skin.name = "skin";
			skin.setSecondaryAlpha(0.4f);
			skin.setSecondaryColor(0x222222);
			skin.setAlpha(0.8f);
			skin.setColor(0x222222);
			b.setUpSkin(skin);
		}
	}

	private class RoundButtonSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			Button b = (Button)target;
			applyButtonDefaults(b);
			// The local copy shadows the field. The values here override the defaults: padding 8
			// on every side and a 106 minimum instead of 66.
			float scale = MainScreenSkins.this.scale;
			b.setPaddingTop(8 * scale);
			b.setPaddingBottom(8 * scale);
			b.setPaddingLeft(8 * scale);
			b.setPaddingRight(8 * scale);
			b.setMinWidth(106 * scale);
			b.setMinHeight(106 * scale);
			b.fontStyle = MainScreenSkins.this.mediumFontStyle;
			b.setUpSkin(MainScreenSkins.this.createRoundRectSkin());
			b.setFocusSkin(MainScreenSkins.this.createFocusSkin());
			b.setFocusable(true);
		}
	}

	private class TransparentButtonSkin extends Theme.Skinner {
		@Override
		public void apply(Control target) {
			Button b = (Button)target;
			// Defaults plus the dark background skin, which has no display object.
			applyButtonDefaults(b);
			b.setUpSkin(createDarkBackgroundSkin());
		}
	}

	private class ToggleButtonSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			SkinnedControl b = (SkinnedControl)target;
			// The default look is a fixed accent Quad from createPanelFill; focus switches to the
			// focusColor Quad.
			Quad fill = createPanelFill();
			b.setDefaultSkin(fill);

			ThemeSkin skin = createFocusSkin();
			b.setFocusedSkin(skin);
		}
	}

	private class DarkButtonSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			SkinnedControl b = (SkinnedControl)target;
			ThemeSkin skin = createDarkBackgroundSkin();
			b.setDefaultSkin(skin);
		}
	}
	
	private class TvButtonSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			// Does not call applyButtonDefaults, so padding, sizes and font are left untouched;
			// only keys and skins are set.
			TvButton b = (TvButton)target;
			b.setAlphaKey("alpha");
			b.setColorKey("color");
			
			NineSliceImage rskin = new NineSliceImage(roundRectSkin);
			ThemeSkin skin = new ThemeSkin(rskin);
			skin.name = "skin";
			skin.setAlphaKey("backgroundAlpha");
			skin.setColorKey("backgroundColor");
			skin.setSecondaryAlphaKey("backgroundAlpha");
			skin.setSecondaryColorKey("darkBackgroundColor");
			
			b.setDefaultSkin(skin);
			b.setFocusedSkin(createFocusSkin());
		}
	}
	
	private class ForecastIconSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			WeatherIcon2 icon = (WeatherIcon2)target;
			// Padding is zero at any scale.
			icon.padding = 0*scale;
			Control b2 = createPanelSkin();
			
			icon.setSkin(b2);
			icon.fontStyle = mediumFontStyle;
		}
	}

	private class TimeLabelSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			TimeLabel b = (TimeLabel)target;

			b.fontStyle = timeFontStyle;
		}
	}

	private class TimeIndicatorSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			TimeIndicator b = (TimeIndicator)target;

			Control skin = createRoundRectSkin();
			b.setDefaultSkin(skin);
			// Clears the transparent skin, so only the rounded-rect default is set.
			b.setTransparentSkin(null);
		}
	}

	private class ForecastPanelSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			ForecastPanel b = (ForecastPanel)target;

			// Floored to whole pixels; at scale 1.5 the height is 144, or 210 on large screens,
			// and the minimum cell width is 222 or 342.
			float h = (float)Math.floor(96 * scale);
			if (Config.largeScreen) h = (float)Math.floor(140 * scale);
			b.setHeight(h);
			b.minCellWidth = (float)Math.floor(148 * scale);
			if (Config.largeScreen) {
				b.minCellWidth = (float)Math.floor(228 * scale);
			}
			// Plain colour and alpha copied from the statics at apply time, not theme keys.
			b.background = panelColor;
			b.backgroundAlpha = panelAlpha;
		}
	}

	private class TimeBarSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			TimeBar b = (TimeBar)target;

			Quad rskin2 = new Quad();
			ThemeSkin skin = new ThemeSkin(rskin2);
			skin.name = "skin";
			skin.setAlphaKey("backgroundAlpha");
			skin.setColorKey("backgroundColor");
			b.setSkin(skin);

			// Defaults first, then large-screen overrides, with a gap of 8 in both cases. At scale
			// 2 the height is 256 and the side margin 100, or 340 and 160 on large screens.
			float h = (float)Math.floor(128 * scale);
			b.sideMargin = (float)Math.floor(50 * scale);
			b.gap = (float)Math.floor(8 * scale);
			
			if (Config.largeScreen) {
				h = (float)Math.floor(170 * scale);
				b.sideMargin = (float)Math.floor(80 * scale);
				b.gap = (float)Math.floor(8 * scale);
			}
			b.setHeight(h);

			ScalableImage ts2 = new ThreeSliceImage(timeStripeSkin);
			ts2.name = "timeStripe";
			b.getTimeLayer().setStripe(ts2);
			// Time stripe layer height is 48, or 30 on small screens.
			float th = 48 * scale;
			if (Config.smallScreen) th = 30 * scale;
			b.getTimeLayer().setHeight(th);

			TimeBarCursor cursor = b.getCursor();
			Image liveSkin = new Image(cursorLiveSkin);
			if (Config.tv) {
			}
			cursor.setLiveSkin(liveSkin);

			cursor.setCurrentSkin(new Image(cursorCurrentSkin));

			// The focused cursors exist only when the constructor loaded them for TV.
			if (cursorLiveFocusedSkin != null) {
				cursor.setLiveFocusedSkin(new Image(cursorLiveFocusedSkin));				
			}
			if (cursorCurrentFocusedSkin != null) {
				cursor.setCurrentFocusedSkin(new Image(cursorCurrentFocusedSkin));
			}

			TemperatureLayer tl = b.getTemperatureLayer();
			tl.fontStyle = mediumFontStyle;
			// th is reused for the temperature layer: 48, or 43 on small screens.
			th = 48 * scale;
			if (Config.smallScreen) th = 43*scale;
			tl.setHeight(th);

			// The time layer gets temperatureFontStyle, not timeFontStyle.
			b.getTimeLayer().fontStyle = temperatureFontStyle;
		}
	}

	private class CopyrightBarSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			CopyrightBar b = (CopyrightBar)target;
			b.fontStyle = smallFontStyle;
		}
	}

	private class ReloadIconsSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			BackgroundPanel b = (BackgroundPanel)target;
			TextureAtlas atlas = AppContext.getInstance().uiAtlas;

			// New Image objects on each apply, from two named atlas textures.
			b.backgroundBitmap = new Image(atlas.getTexture("ic_circle_container_24dp"));
			b.overlayBitmap = new Image(atlas.getTexture("ic_refresh_white_24dp"));
		}
	}
	
	private class ReloadButtonSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			WeatherStatePanel wsp = (WeatherStatePanel)target;
			wsp.setDefaultSkin(createRoundRectSkin());
			
			TextureAtlas atlas = AppContext.getInstance().uiAtlas;
			// createBitmap returns an Image directly, unlike getTexture used elsewhere.
			Image reloadTexture = atlas.createBitmap("reload");
			
			wsp.getReloadButton().setIcon(reloadTexture);
			wsp.getReloadButton().setPivotX(0*scale);
			wsp.getReloadButton().setPivotY(0*scale);
			wsp.getReloadButton().minTouchWidth = 88*scale;
			wsp.getReloadButton().minTouchHeight = 88*scale;
			if (Config.largeScreen) {
			}
			// Called last so the panel is marked for update after all the reload-button changes.
			wsp.invalidate();
		}
	}

	private class CrumbBarSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			CrumbBar b = (CrumbBar)target;
			TextureAtlas atlas = AppContext.getInstance().uiAtlas;
			// Selected and unselected crumbs use different atlas textures.
			b.setSelectedCrumbTexture(atlas.getTexture("android-crumb-selected"));
			b.setCrumbTexture(atlas.getTexture("android-crumb"));
		}
	}

	private class DayTileSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			final DayTile b = (DayTile)target;
			// The default is the panel skin; the selected state uses a Quad whose primary and
			// secondary colour keys are both backgroundColor.
			Control skin = createPanelSkin();
			b.setDefaultSkin(skin);
			
			Quad fill = new Quad();
			ThemeSkin fillSkin = new ThemeSkin(fill);
			fillSkin.name = "skin";
			fillSkin.setAlphaKey("backgroundAlpha");
			fillSkin.setColorKey("backgroundColor");
			fillSkin.setSecondaryAlphaKey("backgroundAlpha");
			fillSkin.setSecondaryColorKey("backgroundColor");
			b.setSelectedSkin(fillSkin);

			// The focus skin and white focused colour are set only when Log2.focusDisabled is
			// false; otherwise neither is set.
			if (!Log2.focusDisabled) {
				b.setFocusedSkin(createFocusSkin());
				b.focusedColor = 0xffffff;
			}
			
			// 8 scaled units normally; large screens use 14 without multiplying by scale, so at
			// scale 2 that is 14 rather than 16.
			b.temperatureGap = 8 * scale;
			if (Config.largeScreen) {
				b.temperatureGap = 14;				
			}
			b.smallFontStyle = smallFontStyle;
			b.mediumFontStyle = MainScreenSkins.this.mediumFontStyle;
		}
	};
	
	private class DayTileSeparatorSkin extends Theme.Skinner {
		
		@Override
		public void apply(Control target) {
			
			DayTileSeparator b = (DayTileSeparator)target;
			DisplayObject skin;
			// Prefers the optional vertical three-slice; without that atlas texture it falls back
			// to a panel skin.
			if (separatorSkin != null) {
				skin = new ThreeSliceImage(separatorSkin);
				skin.name = "fpSeparator_skin";
			} else {
				skin = createPanelSkin();
			}
			b.setDefaultSkin(skin);

			// The selected state uses a new accent tile fill at tileAlpha.
			b.selectedSkin = createTileFill();
		}
		
	};
	
	private class InspectorFolderSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			InspectorFolder b = (InspectorFolder)target;

			NineSliceImage rskin = new NineSliceImage(roundRectSkin);
			ThemeSkin skin = new ThemeSkin(rskin);
			skin.name = "skin";
			skin.setAlphaKey("backgroundAlpha");
			skin.setColorKey("backgroundColor");
			skin.setSecondaryAlphaKey("backgroundAlpha");
			skin.setSecondaryColorKey("darkBackgroundColor");
			b.skin = skin;
		}
	}
	
	private class TemperatureIndicatorSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			TemperatureIndicator b = (TemperatureIndicator)target;

			// Large screens multiply both sides by 1.4: at scale 1 that is 392×126, and the touch
			// area adds 80 to each side, giving 472×206.
			float w = 280 * scale;
			float h = 90 * scale;
			if (Config.largeScreen) {
				w = w * 1.4f;
				h = h * 1.4f;
			}
			b.setSize(w, h);
			b.minTouchHeight = h + 80 * scale;
			b.minTouchWidth = 80 * scale + w;
			b.fontStyle = largeFontStyle;
		}
	}
	
	private class PhoneInspectorSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			PhoneInspector b = (PhoneInspector)target;

			// Both font fields get the small style, the temperature uses the large light style,
			// and text is white.
			b.fontStyle = smallFontStyle;
			b.smallFontStyle = smallFontStyle;
			b.temperatureFontStyle = largeFontStyle;
			b.fontColor = whiteColor;
		}
	}
	
	private class PhoneInspectorBackgroundSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			// Repeats the plain variant's font settings, then adds a rounded-rect skin with only
			// primary colour and alpha keys and no secondary keys.
			PhoneInspector b = (PhoneInspector)target;

			b.fontStyle = smallFontStyle;
			b.smallFontStyle = smallFontStyle;
			b.temperatureFontStyle = largeFontStyle;
			b.fontColor = whiteColor;
			
			NineSliceImage rskin = new NineSliceImage(roundRectSkin);
			ThemeSkin skin = new ThemeSkin(rskin);
			skin.setAlphaKey("backgroundAlpha");
			skin.setColorKey("backgroundColor");
			skin.name = "skin";
			b.skin = skin;
		}
	}

	private class ClassicInspectorSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			ClassicInspector b = (ClassicInspector)target;

			// Medium style for body text, unlike the phone inspector's small style.
			b.fontStyle = MainScreenSkins.this.mediumFontStyle;
			b.smallFontStyle = smallFontStyle;
			b.temperatureFontStyle = largeFontStyle;
		}
	}
	
	private class ClassicInspectorBackgroundSkin extends Theme.Skinner {

		@Override
		public void apply(Control target) {
			ClassicInspector b = (ClassicInspector)target;

			// Same fonts as the plain classic variant, plus a rounded-rect background keyed to
			// backgroundColor.
			b.fontStyle = MainScreenSkins.this.mediumFontStyle;
			b.smallFontStyle = smallFontStyle;
			b.temperatureFontStyle = largeFontStyle;

			NineSliceImage rskin = new NineSliceImage(roundRectSkin);
			ThemeSkin skin = new ThemeSkin(rskin);
			skin.setAlphaKey("backgroundAlpha");
			skin.setColorKey("backgroundColor");
			skin.name = "skin";
			b.skin = skin;
		}
	}
}
