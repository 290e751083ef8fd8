/*
 * Keeps the inspector folder's open state in step with stored settings and animates it between
 * closed and open. createFolder builds the folder once and subscribes to settings, resize, page,
 * moment and inspector-init events, which dispose removes again. Opening and closing, whether by a
 * drag or a tap, run through prepareMorph, then applyMorphPhase, then finishMorph. These share
 * morphPhase and the morphing and animating flags. A timed animation moves animationPosition
 * towards 0 or 1, and when it ends the resulting state is stored through SettingsStorage.
 */
package yo.app.inspector;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.morph.ObjectMorph;
import rs.lib.util.Ticker;

import yo.app.hud.PanelHost;
import yo.host.Host;
import yo.host.storage.prefs.FeatureAccess;
import yo.host.storage.Options;
import yo.host.storage.prefs.SettingsStorage;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.inspector.Inspector;
import yo.lib.ui.inspector.InspectorFolder;

/**
 * Controls the inspector folder: keeps its open state in line with the settings,
 * morphs the time and temperature indicators into it and animates opening and closing.
 */
public class InspectorFolderController {
	private PanelHost host;
	private InspectorFolder folder;
	private Inspector inspector;
	private MomentModel momentModel;
	private ObjectMorph indicatorMorph;
	private ObjectMorph folderMorph;
	private TemperatureIndicator temperatureIndicator;
	private boolean morphing;
	private boolean morphTargetOpen;
	/**
	 * The swipe controller is only reached after the inspector has initialized, so the listener
	 * that cancels a folder press when a drag starts is added here.
	 */
	private EventListener afterInitListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			inspector.getSwipeController().onDragStart.add(pressCancelListener);
		}
	};
	
	/**
	 * Posts the check to the host thread controller instead of running it inside the settings
	 * notifier.
	 */
	private EventListener hostChangeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			host.getThreadController().post(new Runnable() {
				@Override
				public void run() {
					updateOpenState(false);
				}
			});
		}
	};
	
	private EventListener momentChangeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
		}
	};
	
	/**
	 * On tablets the open state depends on landscape orientation, so a resize can open or close
	 * the folder.
	 */
	private EventListener stageListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateOpenState(false);
			
		}
	};
	
	private EventListener pressCancelListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			folder.cancelPress();
			
		}
	};
	
	private EventListener actionListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Ignores taps while the user drags the folder manually, but allows taps during a
			// timed animation.
			if ((morphing && !animating)) return;
			if (!FeatureAccess.isAvailable()) {
				host.getFeatureManager().requestUnlock();
				return;
			}
			// During a morph a tap flips the current target, so a second tap reverses an animation
			// halfway through.
			boolean open = morphing ? !morphTargetOpen : !folder.isOpen();
			
			// Marks the result to be saved when the animation ends.
			actionPending = true;
			animateOpen(open);
		}
	};
	/**
	 * Records that the inspector was swiped, on the Dispatcher thread.
	 */
	private EventListener pageChangeListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			
			Dispatcher.getInstance().threadController.post(new Runnable() {

				@Override
				public void run() {
					SettingsStorage.onInspectorSwiped();
					
				}});
			
		}
	};
	private Ticker animationTimer;
	private long lastFrameTime;
	/**
	 * Moves the position by speed times elapsed milliseconds. At 4/1000 per ms, a 16 ms frame adds
	 * 0.064. Overshooting 1 while opening, or going below 0 while closing, clamps the position and
	 * ends the animation.
	 */
	private EventListener animationTickListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			boolean isEnd = true;
			long time = System.currentTimeMillis();
			long d = time - lastFrameTime;
			lastFrameTime = time;
			animationPosition += animationSpeed * d;
			
			if (animationSpeed > 0) {
				if (animationPosition > 1) {
					animationPosition = 1;
				}
				else {
					isEnd = false;
				}
			}
			else {
				if (animationPosition < 0) {
					animationPosition = 0;
				}
				else isEnd = false;
			}
			
			// Eases the linear position, so the folder starts and stops slowly.
			float k = animationInterpolator.getInterpolation(animationPosition);
			applyMorphPhase(k);
			if (isEnd) {
				onAnimationEnd();
			}
			
		}
	};
	private float morphPhase = 0;
	private boolean actionPending = false;
	private boolean animating = false;
	private float animationPosition = 0;
	/**
	 * A full transition takes 250 ms. animateOpen only changes the sign.
	 */
	private float animationSpeed = 4f / 1000;
	private Interpolator animationInterpolator = new AccelerateDecelerateInterpolator();

	public InspectorFolderController(PanelHost host) {
		this.host = host;
	}
	
	/**
	 * Only the first call builds the folder. Later calls return the same folder and only resend
	 * the two analytics events. updateOpenState(true) runs before the listeners are added, so the
	 * initial state is applied without animation.
	 */
	public InspectorFolder createFolder(Inspector inspector, TemperatureIndicator temperatureIndicator) {
		if (folder == null) {
			momentModel = host.getApp().getModel().getMomentModel();
			this.inspector = inspector;
			this.temperatureIndicator = temperatureIndicator;
			folder = new InspectorFolder(inspector, temperatureIndicator);
			folder.init();
			folder.setHudReadConflict(host.getHudReadConflict());
			updateOpenState(true);
			folder.onAction.add(actionListener);
			
			Options.getInstance().onChange.add(hostChangeListener);
			host.stage.onResize.add(stageListener);
			inspector.onPageChange.add(pageChangeListener);
			momentModel.onChange.add(momentChangeListener);
			this.inspector.afterInit.add(afterInitListener);
			// animateOpen uses this timer, so createFolder must be called before any animation.
			animationTimer = new Ticker(1);
		}
		
		Tracker tracker = Host.getInstance().getTracker();
		tracker.send(
				new HitBuilders.EventBuilder()
						.setCategory("state")
						.setAction("inspectorOpen")
						.setLabel(folder.isOpen() ? "yes" : "no")
						.build());
		tracker.send(
				new HitBuilders.EventBuilder()
						.setCategory("action")
						.setAction("inspectorSwipe")
						.setLabel(SettingsStorage.needsSwipeHint() ? "no" : "yes")
						.build());
		return folder;
	}
	
	public void dispose() {
		if (folder != null) {
			// Stops the ticker first, so no tick reaches a folder that is already disposed.
			if (animating) stopAnimation();
			momentModel.onChange.remove(momentChangeListener);
			Options.getInstance().onChange.remove(hostChangeListener);
			host.stage.onResize.remove(stageListener);
			inspector.afterInit.remove(afterInitListener);
			folder.onAction.remove(actionListener);
			// This listener is only added once the inspector is initialized.
			if (inspector.isInitialized()) {
			    inspector.getSwipeController().onDragStart.remove(pressCancelListener);
            }
			inspector.onPageChange.remove(pageChangeListener);
			folder.dispose();
			folder = null;
		}
	}
	
	/**
	 * The folder should be open when the feature is available and the setting is on; tablets also
	 * require landscape. Nothing happens if the folder already matches. On a phone with immediate
	 * false, the folder state is left as is and only the host is invalidated and applied.
	 */
	private void updateOpenState(boolean immediate) {
		boolean isHudEnabled = FeatureAccess.isAvailable();
		boolean isPanelEnabled = SettingsStorage.isInspectorOpen();
		Boolean isLandscape = host.stage.isLandscape();
		boolean open = isHudEnabled && isPanelEnabled;
		if (Config.isTablet) {
			open = isHudEnabled && isPanelEnabled && isLandscape;			
		}
		if (folder.isOpen() != open) {
			if (immediate || Config.isTablet) {
				folder.setOpen(open);
				if (immediate) {
					// Snaps the morph phase to 0 or 1 as well, so the indicators match without an
					// animation.
					applyMorphPhase(open ? 1 : 0);
				}
			}
			host.invalidate();
			host.apply();
		}
	}

	public InspectorFolder getFolder() {
		return folder;
	}

	/**
	 * The first call starts a manual morph towards open. A call while already morphing only halts
	 * a running animation, so a drag can take over, and its argument is not used.
	 */
	public void setMorphing(boolean open) {
		if (morphing) {
			if (animating) stopAnimation();
		}
		else {
			prepareMorph(open);
		}
	}

	/**
	 * On tablets this also builds two morphs. One slides the time indicator from the margin to its
	 * own width plus 60 scaled units past the left edge. The other, only when the temperature
	 * display is visible, moves it from below the time indicator to below the folder's full view.
	 */
	private void prepareMorph(boolean open) {
		morphing = true;
		morphTargetOpen = open;
		indicatorMorph = null;
		folderMorph = null;
		
		folder.startManualMorph(open);
		
		float s = folder.stage.getUiManager().dpiScale;
		
		if (Config.isTablet) {
			final TimeIndicator ti = host.getTimePanel().getTimeIndicator();
			indicatorMorph = new ObjectMorph(ti);
			indicatorMorph.setStart(host.margin, ti.getY());
			
			indicatorMorph.setEnd(-ti.getWidth() - 60 * s, ti.getY());
			
			DisplayObject temperatureDisplayObject = host.getTemperaturePanel().getDisplayObject();
			if (temperatureDisplayObject != null && temperatureDisplayObject.isVisible()) {
				folderMorph = new ObjectMorph(temperatureDisplayObject);
				float y0 = ti.getY();
				float y = ti.getHeight() + y0 + host.margin;
				float x;
                // In right-to-left layouts the start y becomes the folder's y plus the temperature
                // indicator height, the margin and 30 scaled units. x is then taken from the
                // display object.
                if (LocaleManager.rightToLeft) {
                    x = getFolder().getY();
                    x = x + temperatureIndicator.getHeight();
                    x = x + host.margin;
                    x = x + s * 30;
                    y = x;
                }
				x = temperatureDisplayObject.getX();
				folderMorph.setStart(x, y);
				Inspector d = folder.getFullView();
				folderMorph.setEnd(temperatureDisplayObject.getX(), folder.getY() + d.getHeight() + host.margin);
			}
		}
		
	}

	public void applyMorphPhase(float phase) {
		morphPhase = phase;
		folder.setMorphingPhase(phase);
		if (indicatorMorph != null) {
			// The indicators only move in the middle of the phase: 0.2 maps to 0, 0.45 to 0.5, and
			// 0.7 or more to 1.
			float a = (float) Math.min(1, Math.max(0, (phase - 0.2) * 2));
			
			indicatorMorph.setPhase(a);
		}
		if (folderMorph != null) {
			float a = (float) Math.min(1, Math.max(0, (morphPhase - 0.2) * 2));
			
			folderMorph.setPhase(a);
		}
	}

	public float getMorphPhase() {
		return morphPhase;
	}

	public void endMorph() {
		finishMorph();
	}

	/**
	 * Settles on whichever side is nearer. A drag released at phase 0.6 ends open, and one
	 * released at 0.4 ends closed.
	 */
	public void finishMorph() {
		morphing = false;
		boolean open = morphPhase > 0.5f;
        folder.setOpen(open);
		folder.finishManualMorph();
	}

	/**
	 * If an animation is already running, only its direction changes and it continues from the
	 * current position. Otherwise it starts from the opposite end, or from the drag's current
	 * phase during a manual morph.
	 */
	public void animateOpen(boolean open) {
		animationSpeed = (open ? 1 : -1) * Math.abs(animationSpeed);
		morphTargetOpen = open;
		if (!animating) {
			animating = true;
			if (!morphing) {
				prepareMorph(open);
				animationPosition = open ? 0 : 1;
			}
			else {
				animationPosition = morphPhase;
			}
			
			animationTimer.onTick.add(animationTickListener);
			// Set just before starting, so the first tick's elapsed time is near zero rather than
			// the time since the last animation.
			lastFrameTime = System.currentTimeMillis();
			animationTimer.start();
		}

	}

	private void stopAnimation() {
		if (animating) {
			animationTimer.stop();
			animationTimer.onTick.remove(animationTickListener);
			animating = false;
		}

	}

	/**
	 * The morph must be finished before the action is sent, because sendPendingAction reads the
	 * final phase.
	 */
	private void onAnimationEnd() {
		stopAnimation();
		finishMorph();
		sendPendingAction();
	}

	private void sendPendingAction() {
		if (actionPending) {
			actionPending = false;
			// Taken from the final phase rather than the tap's target, so a reversed animation
			// stores the state actually reached.
			final boolean opened = morphPhase > 0.5f;
			Dispatcher.getInstance().threadController.post(new Runnable(){

				@Override
				public void run() {
					SettingsStorage.setInspectorOpen(opened);
					
				}});
		}
	}

	public Inspector getInspector() {
		return inspector;
	}
	
	public TemperatureIndicator getTemperatureIndicator() {
		return temperatureIndicator;
	}
	
	public boolean isMorphing() {
		return morphing;
	}

}
