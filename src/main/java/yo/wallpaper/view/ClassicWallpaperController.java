/*
 * Lays out the classic wallpaper screen on each layout pass: a centered widgets offer box, the
 * inspector at the top right, the centered location name, top and bottom gradient covers, a stage
 * shortened by a shift above the navigation bar, and an optional full-screen dark tint. Each
 * element is added, removed or toggled from the current settings, so changing a setting and
 * running layout again updates the screen. The inspector holder comes from createInspectorView,
 * which initView calls. Until then layout does nothing.
 */
package yo.wallpaper.view;

import rs.lib.Log2;
import rs.lib.device.DeviceInfo;
import rs.lib.device.DisplaySettings;
import rs.lib.controls.Control;
import rs.lib.display.DisplayList;
import rs.lib.display.Quad;
import rs.lib.thread.ThreadController;
import rs.lib.graphics.DisplayUtil;

import yo.host.Host;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.InspectorSettings;
import yo.wallpaper.model.settings.WallpaperSettings;

/**
 * The whole view of the wallpaper, classic layout
 */
public class ClassicWallpaperController extends WallpaperViewController {

	private ClassicInspectorHolder inspectorHolder;

	public ClassicWallpaperController (Wallpaper.WallpaperEngine wallpaper) {
		super(wallpaper);
	}
	
	@Override
	protected void createInspectorView() {
			// Only the holder is built here; doLayout creates the inspector control itself when
			// the setting is first on.
			inspectorHolder = new ClassicInspectorHolder(this.wallpaper.getModel());
	}
	
	@Override
	protected void doBeforeChildrenDispose () {
		if (inspectorHolder != null) {
			// From here on doLayout returns at once, because it needs the holder.
			inspectorHolder = null;
		}
		super.doBeforeChildrenDispose();
	}
	
	@Override
	protected void doLayout() {

		
		if (inspectorHolder == null) {
			return;
		}
		
		DisplayList screenState = this.wallpaper.getStageHolder().getScreenInfo();
		
		float density = screenState.getDisplayMetrics().density;
		
		// Sizes are density-independent units times screen density. For example, density 2 puts
		// the inspector 360 px from the top and 40 px from the right edge.
		float top = 180 * density;
		float marginRight = 20 * density;
		float marginTop = 5 * density;
		boolean noLocationPromotion = Host.getInstance().getAppSettings().getPromotionSettings().isDisabled();
		// The offer box appears only outside preview mode, while its setting is on and location
		// promotion is not disabled.
		boolean messageBox = !this.wallpaper.isPreview() && WallpaperSettings.isShowWidgetsBox() && !noLocationPromotion;
		if (messageBox && widgetsOfferView == null) {
			widgetsOfferView = new WidgetsOfferView(this.wallpaper);
		}
		DisplayUtil.addOrRemoveChild(container, widgetsOfferView, messageBox);
		if (messageBox) {
			// Width is capped at 600 units: density 1.5 and a 1080 px view give min(1080, 900) =
			// 900. The box's actual width after apply is then used to center it.
			float width = Math.min(myWidth, 600 * density);
			widgetsOfferView.getLayout().setMaxWidth(width);
			widgetsOfferView.apply();
			width = widgetsOfferView.getWidth();
			widgetsOfferView.setX((float)Math.floor(myWidth / 2f - width / 2f));
			widgetsOfferView.setY((float)Math.floor(myHeight / 2f - widgetsOfferView.getHeight() / 2f));
		}
		boolean inspectorEnabled = InspectorSettings.isVisible();
		Control inspector = inspectorHolder.getInspector();
		// Created and added on the first pass where it is enabled. Later passes only toggle its
		// visibility, so it is not removed from the container here.
		if (inspectorEnabled && inspector == null) {
			inspector = inspectorHolder.createInspector();
			container.addChild(inspector);
		}

		if (inspector != null) {
			inspector.setVisible(inspectorEnabled);
		}
		
		if (inspectorEnabled) {
			inspector.validate();
			// Right-aligned: width 1080, margin 40 and inspector width 400 give x = 640.
			inspector.setX((float)Math.floor(getWidth() - marginRight - inspector.getWidth()));
			inspector.setY((float)Math.floor(top));
			if (inspector.getHeight() + top + marginTop > 0){
			}
		}

		Control locationNameView = this.locationNameView;
		// Centered only while visible; LocationNameView hides it when its ticker fires.
		if (locationNameView.isVisible()) {
			locationNameView.validate();
			locationNameView.setX((float)Math.floor(getWidth() / 2f - locationNameView.getWidth() / 2f));
			locationNameView.setY((float)Math.floor(getHeight() / 2f - locationNameView.getHeight() / 2f));
		}
		
		WallpaperScreenState stageHolder = this.wallpaper.getStageHolder();
		
		int stageWidth = (int) screenState.getWidth();
		int stageHeight = (int) screenState.getHeight();
		// A zero stage size skips covers and stage sizing.
		if (stageWidth == 0 || stageHeight == 0) {
			Log2.warning("WallpaperViewController.doLayout(), stage.width="+stageWidth+", stage.height="+stageHeight);
			return;	
		}
		// The top cover is shown only with a transparent status bar. It spans the stage width and
		// is 120 units tall, and its position is not set here.
		boolean checkTransparency = DisplaySettings.getInstance().transparentStatusBar;
		Quad rect = getTopCover();
		DisplayUtil.addOrRemoveChild(this, rect, checkTransparency);
		if (checkTransparency) {
			int w = stageWidth;
			int h = (int)(120 * density);
			rect.setSize(w, h);
		}
		
		// shift
		int shiftPx = -1;
		boolean shiftEnabled = WallpaperSettings.isShiftEnabled();
		if (shiftEnabled) {
			shiftPx = WallpaperSettings.getShiftPx();
			// With no stored offset, use three quarters of the navigation bar height; 144 px gives
			// 108.
			if (shiftPx == -1) {
				shiftPx = (int)(DeviceInfo.getInstance().getNavigationBarHeight() * 0.75f);
			}
		}
		
		// The bottom cover and the shift both need alpha on the stage. Without it, shiftPx goes
		// back to -1 and the stage keeps its full height.
		checkTransparency = shiftPx != -1 && stage.isAlphaEnabled();
		rect = bottomCover;
		DisplayUtil.addOrRemoveChild(this, rect, checkTransparency);
		if (checkTransparency) {
			int w = stageWidth;
			int h = (int)(120 * density);
			rect.setSize(w, h);
			rect.setX(0);
			// The cover ends one pixel below the shifted stage. For stageHeight 1920, shift 108
			// and density 2: h is 240 and y = 1573, so it ends at 1813 while the stage is 1812
			// tall.
			float y = stageHeight - shiftPx - h + 1;
			rect.setY(y);
		}
		else {
			shiftPx = -1;
		}
		int actualHeight = stageHeight;
		if (shiftPx != -1) {
			actualHeight -= shiftPx;
		}
		// The stage height excludes the shift, e.g. 1920 - 108 = 1812, while the width stays full.
		stageHolder.viewController.yoStage.setSize(stageWidth, actualHeight);

		boolean addDarkGlass = WallpaperSettings.isDarkGlass();
		// The dark glass quad is created on first use and spans the full, unshifted stage.
		if (addDarkGlass) {
			Quad darkGlassCover = getDarkGlassCover();
			darkGlassCover.setSize(stageWidth, stageHeight);
		}
		
		DisplayUtil.addOrRemoveChild(this, darkGlass, addDarkGlass);
		
		
		ThreadController.current().getRenderer().requestRender();

	}
}
