/*
 * Drives the LIVE button, which is active when the displayed moment is not live and no feature is
 * active. refreshVisibility runs on every moment change, flips the active state, and slides the
 * button between the active and inactive x positions with a 500 ms tween. When the tween ends, the
 * button stays visible only if it is still active. A click resets touch input and the feature
 * controller, and on TV moves focus to the default target. In debug builds a locale listener
 * refreshes the button text on the host's thread controller.
 */
package yo.app.hud;

import rs.lib.Config;
import rs.lib.Log2;
import rs.lib.animation.PropertyTween;
import rs.lib.animation.Tween;
import rs.lib.controls.Button;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;

public class LiveButtonController {
	private PanelHost context;
	private Button liveButton;
	private PropertyTween tween;
	private final EventListener emptyListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
		}
	};
	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			refreshVisibility();
		}
	};

	private EventListener localeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			context.getThreadController().post(new Runnable() {

				@Override
				public void run() {
					updateLiveText();
				}
			});
		}
	};

	private EventListener buttonClickListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			context.getTouchInput().resetTouch();
			context.getApp().getFeatureController().reset();
			if (Config.isTv && liveButton.isFocused()) {
				context.getControls().getDefaultFocusTarget().setFocused(true);
			}
		}
	};

	/**
	 * liveActive starts false, so the first refresh that finds a non-live moment counts as a
	 * change. currentX starts as NaN, which never equals any x, so the first animateX call always
	 * proceeds.
	 */
	private boolean liveActive;
	private int activeX = 0;
	private int inactiveX = 0;
	private float currentX = Float.NaN;
	private boolean buttonEnabled = true;

	public LiveButtonController(PanelHost context) {
		this.context = context;
		context.getApp().getModel().getMomentModel().moment.onChange.add(momentListener);
		this.context.getApp().getFeatureController().onChange.add(emptyListener);

		if (Log2.debug) {
			LocaleManager.dispatcher.add(localeListener);
		}
	}

	public void dispose() {
		if (liveButton != null) liveButton.onClick.remove(buttonClickListener);

		context.getApp().getModel().getMomentModel().moment.onChange.remove(momentListener);
		context.getApp().getFeatureController().onChange.remove(emptyListener);
		if (Log2.debug) {
			LocaleManager.dispatcher.remove(localeListener);
		}
	}
	
	public Button createButton() {
		Button label = new Button();
		this.liveButton = label;
		this.liveButton.setVisible(false);
		label.name = "yo-live-button";
		label.compact = true;
		label.init();
		label.setHudReadConflict(this.context.getHudReadConflict());
		label.onClick.add(this.buttonClickListener);
		label.setInteractive(this.buttonEnabled);
		label.getTextField().setText(LocaleManager.translate("LIVE"));
		return label;
	}

	private void updateLiveText() {
		getButton().getTextField().setText(LocaleManager.translate("LIVE"));
		getButton().invalidate();
	}

	public void refreshVisibility() {
		// Before createButton there is nothing to move, so only the host is invalidated.
		// liveActive is left as it was, so a later call still sees the change.
		if (liveButton == null) {
			context.invalidate();
			return;
		}
		// For example, a past moment with no active feature gives true, and a live moment gives
		// false whatever the feature state.
		boolean active = !context.getApp().getModel().getMomentModel().moment.isLive() && !context.getApp().getFeatureController().isActive();
		if (liveActive != active) {
			liveActive = active;
			context.invalidate();
			if (active) {
				liveButton.setFocusable(true);
				// The slide-in runs only when the button already has a parent. Otherwise nothing
				// moves and the button stays hidden.
				if (liveButton.parent != null) {
					animateX(activeX);
				}
			}
			else if (liveButton != null) {
				liveButton.setFocusable(false);
				animateX(inactiveX);
			}
		}
	}

	private void animateX(float x) {
		if (currentX == x) {
			return;
		}
		currentX = x;
		// The first call only creates the tween and places the button at x directly, with no
		// animation and no change to visibility. Later calls retarget the tween, cancel it if it
		// is running, and start it again.
		if (tween == null) {
			tween = PropertyTween.create(liveButton, "x");
			tween.setDuration(500);
			liveButton.setX(x);
			tween.addListener(new Tween.Listener() {

				@Override
				public void onStart(Tween e) {
					liveButton.setVisible(true);
				}

				@Override
				public void onEnd(Tween e) {
					// A slide toward the inactive x therefore ends with the button hidden.
					liveButton.setVisible(liveActive);
				}

				@Override
				public void onCancel(Tween e) {
				}

				@Override
				public void onRepeat(Tween e) {
				}
			});
		}
		else {
			tween.setValues(x);
			if(tween.isRunning()) tween.cancel();
			tween.start();
		}
	}

	public Button getButton() {
		return liveButton;
	}

	/**
	 * A new position animates only when it belongs to the current state. Otherwise it is stored
	 * for the next switch.
	 */
	public void setActiveX(int x) {
		if (activeX == x) {
			return;
		}
		activeX = x;
		if (liveActive) {
			animateX(x);
		}
	}

	public void setInactiveX(int x) {
		if (inactiveX == x) {
			return;
		}
		inactiveX = x;
		if (!liveActive) {
			animateX(x);
		}
	}

}
