/*
 * Hosts an OpenGL ES 2.0 surface that renders continuously through a GlRenderer. Each event from
 * the renderer's notifier sets the created flag first, so listeners can already read it, and is
 * then rebroadcast as a "created" event on this view's own notifier. release detaches that
 * listener, disposes the renderer and the thread controller, and leaves both fields null.
 */
package yo.lib.skyeraser;

import android.content.Context;
import android.opengl.GLSurfaceView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ChangeNotifier;
import rs.lib.gl.GlRenderer;
import rs.lib.thread.GLThreadController;
import rs.lib.thread.ThreadController;

public class SkyEraserView extends GLSurfaceView {

	public GlRenderer renderer;
	private boolean paused = false;
	public ChangeNotifier events = new ChangeNotifier();
	public boolean created = false;

	public SkyEraserView(Context context) {
		super(context);
		setEGLContextClientVersion(2);

		renderer = new GlRenderer(threadController, "skyeraser");
		createdListener = new EventListener() {
			@Override
			public void onEvent(Event e) {
				created = true;
				events.dispatch(new Event("created"));
			}
		};
		renderer.events.addListener(createdListener);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}
	
	/**
	 * Field initializers run before the constructor body, so this controller already exists when
	 * the constructor hands it to GlRenderer.
	 */
	private ThreadController threadController = new GLThreadController(this);
	private EventListener createdListener;

	public void release() {
		renderer.events.removeListener(createdListener);
		renderer.dispose();
		renderer = null;
		threadController.dispose();
		threadController = null;
	}
	
	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		if (paused) {
			paused = false;
		}
		super.onResume();
	}
	
	public ThreadController getThreadController() {
		return threadController;
	}

}
