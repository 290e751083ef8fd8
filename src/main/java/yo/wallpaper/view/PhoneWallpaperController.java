/*
 * Lays out the phone wallpaper screen with the same steps as the classic controller, but with
 * phone geometry. The inspector spans the width below the status bar inset, and the offer box
 * keeps side room. The default shift is the full navigation bar height, and the bottom cover is a
 * short strip. Elements are added, removed or toggled from the current settings on each pass, and
 * nothing is laid out until createInspectorView has made the holder.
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
 * The whole view of the wallpaper, phone layout
 */
public class PhoneWallpaperController extends WallpaperViewController {

	private PhoneInspectorHolder inspectorHolder;

	public PhoneWallpaperController (Wallpaper.WallpaperEngine wallpaper) {
		super(wallpaper);
	}
	
	@Override
	protected void createInspectorView() {
			// Only the holder is made here; doLayout creates the inspector on first need.
			inspectorHolder = new PhoneInspectorHolder(wallpaper.getModel());
	}
	
	@Override
	protected void doBeforeChildrenDispose () {
		if (inspectorHolder != null) {
			inspectorHolder = null;
		}
		super.doBeforeChildrenDispose();
	}
	
	@Override
	protected void doLayout() {
		if (inspectorHolder == null) {
			return;
		}
		DisplayList screenState = wallpaper.getStageHolder().getScreenInfo();
		float density = screenState.getDisplayMetrics().density;
		float marginTop = 5 * density;
		float marginLeft = 5 * density;
		// The inspector's top sits below the status bar inset: density 2 and topInset 48 give 48 +
		// 10 + 225 = 283.
		float top = topInset + marginTop + 75 * density * 1.5f;
		boolean noLocationPromotion = Host.getInstance().getAppSettings().getPromotionSettings().isDisabled();
		// The offer box appears only outside preview mode, while its setting is on and location
		// promotion is not disabled.
		boolean messageBox = !wallpaper.isPreview() && WallpaperSettings.isShowWidgetsBox() && !noLocationPromotion;
		if (messageBox && widgetsOfferView == null) {
			widgetsOfferView = new WidgetsOfferView(wallpaper);
		}
		DisplayUtil.addOrRemoveChild(container, widgetsOfferView, messageBox);
		if (messageBox) {
			// Leaves 150 units of side room and caps at 600: density 2 and a 1080 px view give
			// min(780, 1200) = 780.
			float width = Math.min(myWidth - 150 * density, 600 * density);
			widgetsOfferView.getLayout().setMaxWidth(width);
			widgetsOfferView.apply();
			width = widgetsOfferView.getWidth();
			widgetsOfferView.setX((float)Math.floor(myWidth / 2f - width / 2f));
			widgetsOfferView.setY((float)Math.floor(myHeight / 2f - widgetsOfferView.getHeight() / 2f));
		}
		boolean inspectorEnabled = InspectorSettings.isVisible();
		Control inspector = inspectorHolder.getInspector();
		// Created and added once; later passes only toggle its visibility.
		if (inspectorEnabled && inspector == null) {
			inspector = inspectorHolder.createInspector();
			container.addChild(inspector);
		}

		if (inspector != null) {
			inspector.setVisible(inspectorEnabled);
		}
		
		if (inspectorEnabled) {
			inspector.validate();
			// Full width less a left and a right margin, e.g. 1080 - 20 = 1060 at density 2.
			inspector.setX(marginLeft);
			inspector.setY((float)Math.floor(top));
			inspector.setWidth(getWidth() - marginLeft * 2);
			if (inspector.getHeight() + top + marginTop > 0){
			}
		}

		Control messageView = locationNameView;
		// Centered only while visible; LocationNameView hides it when its ticker fires.
		if (messageView.isVisible()) {
			messageView.validate();
			messageView.setX((float)Math.floor(getWidth() / 2f - messageView.getWidth() / 2f));
			messageView.setY((float)Math.floor(getHeight() / 2f - messageView.getHeight() / 2f));
		}
		
		
		int stageWidth = (int) screenState.getWidth();
		int stageHeight = (int) screenState.getHeight();
		// A zero stage size skips covers and stage sizing.
		if (stageWidth == 0 || stageHeight == 0) {
			Log2.warning("WallpaperViewController.doLayout(), stage.width="+stageWidth+", stage.height="+stageHeight);
			return;	
		}
		// Shown only with a transparent status bar, as a full-width strip 120 units tall.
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
			// With no stored offset, use the whole navigation bar height; 144 px gives 144.
			if (shiftPx == -1) {
				shiftPx = (int)(DeviceInfo.getInstance().getNavigationBarHeight() * 1.0f);
			}
		}
		
		// The shift and the bottom cover need alpha on the stage. Without it, shiftPx returns to
		// -1 and the stage keeps its full height.
		checkTransparency = shiftPx != -1 && stage.isAlphaEnabled();
		rect = bottomCover;
		DisplayUtil.addOrRemoveChild(this, rect, checkTransparency);
		if (checkTransparency) {
			int w = stageWidth;
			int h = (int)(20 * density);
			rect.setSize(w, h);
			rect.setX(0);
			// A 20-unit strip ending one pixel below the shifted stage: stageHeight 1920, shift
			// 144 and density 2 give h 40 and y = 1737.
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
		// The stage height excludes the shift, e.g. 1920 - 144 = 1776.
		wallpaper.getStageHolder().viewController.yoStage.setSize(stageWidth, actualHeight);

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
