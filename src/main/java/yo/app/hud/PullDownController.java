/*
 * Turns a downward vertical drag on the host into a pull-to-reload gesture using a background
 * panel. While the drag lasts, the panel follows the finger, and its alpha, overlay alpha and
 * rotation grow with the pull depth in dp. On release the pull offset is cleared and the panel
 * tweens back to its rest y, while a ticker listener recomputes the look from the panel's
 * remaining offset until the tween ends. A last drag depth over 60 dp requests a weather reload on
 * the main thread. getPanel and setPull must run before drag events arrive, because the handlers
 * use the panel.
 */
package yo.app.hud;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.animation.PropertyTween;
import rs.lib.animation.Tween;
import rs.lib.animation.TweenListenerAdapter;
import rs.lib.controls.Control;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geom.Point;
import rs.lib.display.TouchEvent;
import rs.lib.util.NumberUtils;
import yo.app.inspector.InspectorTouchController;
import yo.host.Host;

public class PullDownController {
	private BackgroundPanel backgroundPanel;
	private PanelHost context;
	private PropertyTween tween;
	private Tween.Listener tweenListener = new TweenListenerAdapter() {
		@Override
		public void onEnd(Tween e) {
			context.getApp().threadController.getTicker().remove(swipeProgressListener);
		}
	};

	private EventListener swipeProgressListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// During the return tween, depth is how far the panel still sits below its rest y, so
			// the fade and rotation unwind with the motion.
			float dy = Math.max(0, backgroundPanel.getY() - pullY);
			float density = context.getApp().getContext().getResources().getDisplayMetrics().density;
			float depth = dy / density;
			applyPullProgress(depth);
		}
	};

	private EventListener swipeStartListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Log2.log("onVerticalSwipeStart()");
		}
	};
	private EventListener swipeEndListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Log2.log("onVerticalSwipeEnd()");
			pullExtra = 0;
			updatePosition();
			// pullDistance keeps the last drag depth in dp: 200 px at density 2 is 100 dp, which
			// is over 60 and triggers a reload.
			if (pullDistance > 60) {
				requestWeatherUpdate();
			}
		}
	};

	private EventListener moveListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent e = (TouchEvent) event;
			Point start = getTouchInput().getTouchStart();
			// Upward movement clamps to zero. The raw pixel offset moves the panel, while the
			// depth in dp drives its look.
			float dy = Math.max(0, e.getY() - start.y);
			float density = context.getApp().getContext().getResources().getDisplayMetrics().density;
			pullDistance = dy / density;
			applyPullProgress(pullDistance);
			pullExtra = dy;
			updatePosition();
		}
	};

	private float targetY = Float.NaN;
	private float currentX = Float.NaN;
	private float pullX = Float.NaN;
	private float pullY = Float.NaN;
	private float pullExtra = 0;
	private float pullDistance = Float.NaN;

	public PullDownController(PanelHost context) {
		this.context = context;

		InspectorTouchController touchInput = getTouchInput();
		touchInput.verticalSwipeEvent.add(swipeStartListener);
		touchInput.verticalDragEvent.add(moveListener);
		touchInput.verticalSwipeEndEvent.add(swipeEndListener);
	}

	public void dispose() {
		InspectorTouchController touchInput = getTouchInput();
		touchInput.verticalSwipeEvent.remove(swipeStartListener);
		touchInput.verticalDragEvent.remove(moveListener);
		touchInput.verticalSwipeEndEvent.remove(swipeEndListener);
	}

	public void setPull(float x, float y) {
		if (pullX != x || pullY != y) {
			pullX = x;
			pullY = y;
			updatePosition();
		}
	}

	private void updatePosition() {
		float x = pullX;
		float y = pullY + pullExtra;

		// Returns early when nothing changed, which also keeps a running tween from restarting.
		if (currentX == x && targetY == y) {
			return;
		}
		currentX = x;
		targetY = y;
		InspectorTouchController touchInput = getTouchInput();
		// While a vertical drag lasts, or while the panel is fully transparent, it is placed
		// directly. Otherwise y tweens for 400 ms.
		if (touchInput.isVerticalDrag() || backgroundPanel.getAlpha() == 0) {
			backgroundPanel.setX(currentX);
			backgroundPanel.setY(targetY);

		}
		else {
			if (tween == null) {
				tween = PropertyTween.create(backgroundPanel, "y");
				tween.setDuration(400);
				tween.addListener(tweenListener);
			}
			tween.setValues(y);
			if(tween.isRunning()) tween.cancel();
			tween.start();
			// The ticker listener feeds swipeProgressListener each tick and is removed by
			// tweenListener when the tween ends.
			context.getApp().threadController.getTicker().add(this.swipeProgressListener);
		}
	}

	protected void applyPullProgress(float depth) {
		// Depths from 5 to 60 dp are mapped into alpha 0 to 1, and the overlay into 0 to 0.7.
		float alpha = NumberUtils.map(depth, 5.0F, 60.0F, 0.0F, 1.0F);
		backgroundPanel.setAlpha(alpha);
		float overlayAlpha = NumberUtils.map(depth, 5.0F, 60.0F, 0.0F, 0.7F);
		// Beyond the 60 dp reload threshold the overlay turns fully opaque before the theme alpha
		// factor is applied.
		if (depth > 60.0F) {
			overlayAlpha = 1.0f;
		}

		float k = backgroundPanel.stage.getThemeInfo().getAlpha("alpha");
		backgroundPanel.overlayBitmap.setAlpha(overlayAlpha * k);
		// Rotation is depth times pi over 60 radians, so 30 dp gives a quarter turn and 60 dp a
		// half turn.
		backgroundPanel.setRotation((float) (depth * Math.PI / 60.0));
	}

	public Control getPanel() {
		// The panel is created and initialised on the first call, and later calls return the same
		// instance.
		if (backgroundPanel == null) {
			backgroundPanel = new BackgroundPanel();
			backgroundPanel.init();
		}
		return backgroundPanel;
	}

	private InspectorTouchController getTouchInput() {
		return context.getTouchInput();
	}

	private void requestWeatherUpdate() {
		Dispatcher.getInstance().mainThreadController.post(new Runnable() {

			@Override
			public void run() {
				Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("updateWeather").setLabel("pull").build());
				context.getApp().reloadWeather();
			}
		});
	}
}
