package yo.app.inspector;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.GlRenderer;
import rs.lib.gl.view.GlView;
import rs.lib.thread.ThreadController;

import yo.app.AppController;

/**
 * The app's GL view. Its renderer owns the stage; touches are handed to the stage on the GL
 * thread.
 */
@SuppressLint("ViewConstructor")
public class RootView extends GLSurfaceView implements GlView {
	/**
	 * Dispatched on the GL thread when the surface (and its GL context) is created.
	 */
	public ChangeNotifier onSurfaceCreated = new ChangeNotifier();
	/**
	 * Dispatched on the main thread when the user touches the app.
	 */
	public ChangeNotifier onUserInteraction = new ChangeNotifier();
	public GlRenderer renderer;

	private ThreadController myThreadController;
	private EventListener myContextListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			onSurfaceCreated.dispatch(new Event("surfaceCreated"));
		}
	};

	public RootView(AppController app) {
		super(app.getContext());
		// Must come before setRenderer.
		setEGLContextClientVersion(2);
		myThreadController = new ThreadController(this);
		renderer = new GlRenderer(myThreadController, "app");
		renderer.onContextCreated.add(myContextListener);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	public ThreadController getThreadController() {
		return myThreadController;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The event is recycled by the framework after this call, so the GL thread gets a copy.
		final MotionEvent copy = MotionEvent.obtain(event);
		final long time = System.currentTimeMillis();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (renderer != null) {
					renderer.getStage().handleTouchEvent(copy, time);
				}
				copy.recycle();
			}
		});
		return true;
	}

	/**
	 * Called once, from RootController.dispose.
	 */
	public void dispose() {
		renderer.onContextCreated.remove(myContextListener);
		renderer.dispose();
		renderer = null;
		myThreadController = null;
	}
}
