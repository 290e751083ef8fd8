/*
 * Base for the classic and phone wallpaper layouts. It owns the YoStage, an overlay container, the
 * location name view, the widgets offer view and three cover quads; subclasses supply the
 * inspector holder and doLayout. initView builds the children in a fixed order and ends by calling
 * createInspectorView, which is what lets a subclass's doLayout proceed past its early return.
 */
package yo.wallpaper.view;

import rs.lib.Dispatcher;
import rs.lib.controls.Control;
import rs.lib.display.Quad;
import rs.lib.ui.ScreenUtil;
import rs.lib.graphics.DisplayUtil;

import yo.lib.stage.YoStage;
import yo.wallpaper.Wallpaper;

/**
 * The whole view of the wallpaper
 */
public abstract class WallpaperViewController extends Control {
	public YoStage yoStage;
	protected Control container;
	protected LocationNameView locationNameView;
	protected WidgetsOfferView widgetsOfferView;
	protected Quad topCover;
	protected Quad bottomCover;
	protected Quad darkGlass;
	protected int topInset;
	protected Wallpaper.WallpaperEngine wallpaper;

	public WallpaperViewController (Wallpaper.WallpaperEngine wallpaper) {
		this.wallpaper = wallpaper;
		bottomCover = new Quad();
		bottomCover.name = "bottom_cover";
		// Built eagerly, unlike the other covers. Vertices 0–1 get one color value and 2–3
		// another, so the quad is shaded between its two vertex pairs.
		bottomCover.setVertexColor24(0, 0x00000000);
		bottomCover.setVertexColor24(1, 0x00000000);
		bottomCover.setVertexColor24(2, 0xff000000);
		bottomCover.setVertexColor24(3, 0xff000000);
	}
	
	public void initView () {
		// topInset is computed first; the phone layout places the inspector below it.
		topInset = ScreenUtil.toInset(Dispatcher.getInstance().getStatusBarHeight());
		// The stage is the first child, ahead of the container that holds the overlays.
		addChild(yoStage);
		container = new Control();
		addChild(container);
		locationNameView = new LocationNameView(this);
		DisplayUtil.addOrRemoveChild(container, locationNameView, true);
		// Called last, so a subclass's doLayout keeps returning early until the container and
		// location view exist.
		createInspectorView();
		this.getThreadController().getRenderer().requestRender();
	}
	
	abstract protected void createInspectorView();
	
	
	@Override
	protected void doBeforeChildrenDispose () {

	}
	


	/**
	 * Created on first request and reused afterwards. Vertices 0–1 and 2–3 get different color
	 * values.
	 */
	protected Quad getTopCover () {
		Quad result = this.topCover;
		if (result == null) {
			result = this.topCover = new Quad();
			result.name = "top_cover";
			result.setVertexColor24(0, 0x80000000);
			result.setVertexColor24(1, 0x80000000);
			result.setVertexColor24(2, 0x00000000);
			result.setVertexColor24(3, 0x00000000);
		}

		return result;
	}
	
	/**
	 * Created on first request. All four vertices share one color value, so the tint is uniform.
	 */
	protected Quad getDarkGlassCover () {
		Quad result = this.darkGlass;
		if (result == null) {
			result = this.darkGlass = new Quad();
			result.name = "darkGlass";
			result.setVertexColor24(0, 0x60000000);
			result.setVertexColor24(1, 0x60000000);
			result.setVertexColor24(2, 0x60000000);
			result.setVertexColor24(3, 0x60000000);
		}

		return result;
	}
	
	public Wallpaper.WallpaperEngine getWallpaper() {
		return wallpaper;
	}
	
}
