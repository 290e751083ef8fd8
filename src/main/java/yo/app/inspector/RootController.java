package yo.app.inspector;

import rs.lib.display.DisplayList;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.GlRenderer;

import yo.app.AppController;
import yo.app.hud.PanelHost;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * The app's view tree: the GL view (view), the wait screen and, once the preload is over, the
 * stage view with the YoStage and the HUD, sized to the stage.
 */
public class RootController {
	public RootView view;
	public WaitScreen waitScreen;
	/**
	 * Null until createStageView.
	 */
	public PanelHost stageView;

	private AppController app;
	private EventListener myResizeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			DisplayList stage = getStage();
			stageView.setSize(stage.getWidth(), stage.getHeight());
		}
	};

	public RootController(AppController app) {
		this.app = app;
	}

	public DisplayList getStage() {
		return view == null ? null : view.renderer.getStage();
	}

	public GlRenderer getRenderer() {
		return view.renderer;
	}

	/**
	 * Runs on the GL thread. The stage view is added on top of the stage and follows its size.
	 */
	public void createStageView() {
		DisplayList stage = getStage();
		stageView = app.createScreen();
		stageView.setSize(stage.getWidth(), stage.getHeight());
		stage.addChild(stageView);
		stage.onResize.add(myResizeListener);
	}

	public void dispose() {
		if (stageView != null) {
			getStage().onResize.remove(myResizeListener);
			stageView.dispose();
			stageView = null;
		}
		if (view != null) {
			view.dispose();
			view = null;
		}
		app = null;
	}
}
