/*
 * Follows the stage's egg hunt model. doStageAdded() subscribes to the model and reads the
 * missing-egg count. Each count change restarts, while eggs remain, a 30-second timer whose tick
 * lights the hint bulb; at zero, it grants the reward and shows a completion dialog. A tap offers
 * a restart once all eggs are found, otherwise it shows a hint dialog and starts the planet
 * animation, which stops when the planet host's frame changes. refresh() dispatches a BadgeEvent
 * whenever the model's enabled flag flips, and isActive() reports that flag.
 */
package yo.app.badge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.display.AnimatedObject;
import rs.lib.font.FontManager;
import rs.lib.display.SceneHost;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.TouchEvent;
import rs.lib.display.Sprite;
import rs.lib.locale.LocaleManager;
import rs.lib.text.TextField;
import rs.lib.texture.TextureManager;
import rs.lib.ui.TapListener;
import rs.lib.ui.TextShadow;
import rs.lib.util.Ticker;

import yo.app.AppController;
import yo.app.hud.PanelHost;
import yo.host.Host;
import yo.lib.AppContext;
import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Badge to access egg hunt game.
 * Displays number of unfound eggs.
 */
public class EggHuntBadge extends Badge {
	public static boolean debugMode = false;
    
    private AppController app;
    private Sprite eggImage;
    /**
     * Zero hides the count label and makes a tap offer a restart instead of a hint.
     */
    private int missingEggs;
    /**
     * Last enabled state read from the model; refresh() dispatches on onChange only when it
     * differs.
     */
    private boolean eggHuntEnabled = false;
    private TextField countLabel;
    private IdeaBulb hintIndicator;
    private TapListener tapHandler = new TapListener();
    private Ticker timer;
    /**
     * True between startHint() and stopHint(), so the frame listener is added and removed once.
     */
    private boolean hintShown = false;

    private final EventListener onDayChanged = new EventListener() {
        @Override
        public void onEvent(Event e) {
            refresh();
        }
    };

    private EventListener onEggCountChanged = new EventListener() {

		@Override
		public void onEvent(Event event) {
			int k = getEggHuntModel().findMissingEggsCount();
			// Work happens only when the count actually changes.
			if (missingEggs != k) {
				missingEggs = k;
				// The timer restarts only while eggs remain, so the bulb lights again 30 seconds
				// after the last found egg; any running hint is stopped.
				timer.stop();
				if (missingEggs != 0) {
					startTimer();
				}
				hintIndicator.setEnabled(false);
				if (hintShown) {
					stopHint();
				}
				// Reaching zero grants the reward and shows the dialog, both posted to the main
				// thread.
				if (missingEggs == 0) {
					Runnable r = new Runnable() {
						@Override
						public void run() {	
							Host.getInstance().getAppSettings().getHostState().grantReward();
							showFoundDialog();
							Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("eggHunt").setAction("complete").build());
						}
					};
					Dispatcher.getInstance().mainThreadController.post(r);
				}
				else if (missingEggs == 9) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("eggHunt").setAction("firstEggFound").build());
						}
					};
					Dispatcher.getInstance().mainThreadController.post(r);
				}
				refresh();
			}
		}
	};
	private final TapListener.Callback onTap =  new TapListener.Callback() {

        @Override
		public void handle(TouchEvent e) {
        	// The play-again dialog is posted to the main thread; showHintDialog() posts its own
        	// dialog.
        	if (missingEggs == 0) {
        		Runnable r = new Runnable() {
					@Override
					public void run() {
						showPlayAgainDialog();
					}};
				Dispatcher.getInstance().mainThreadController.post(r);
        	}
        	else {
				showHintDialog();
        	}
        }
    };
    private final EventListener onSelected = new EventListener() {
		@Override
		public void onEvent(Event event) {
			hintIndicator.setEnabled(true);
		}
	};
	private EventListener onFrameChanged = new EventListener() {

		@Override
		public void onEvent(Event event) {
			stopHint();
		}
	};

    
    public EggHuntBadge(AppController app) {
        this.app = app;
        TextureManager rm = AppContext.getInstance().textureManager;
        // Touch area of at least 48 units scaled by Config.density on both axes.
        minTouchWidth = minTouchHeight = 48 * Config.density;
        Sprite eggImage = new Sprite(rm.getTexture("egg"));
        // Tablets get 0.5 * 1.5 = 0.75.
        float scale = 0.5f;
        if (Config.isTablet) {
        	scale *= 1.5;
        }
        eggImage.setScaleX(scale);
        eggImage.setScaleY(scale);
        this.eggImage = eggImage;
        addChild(eggImage);

        FontManager tf = app.getRootController().getStage().getUiManager().fontManager;
        TextField label = new TextField(tf.getFont());
        label.setText("?");
        label.align = 0;
        TextShadow s = new TextShadow(0x888888, 0.8f);
        s.offsetY = 2;
        s.offsetX = 2;
        label.setShadow(s);
        addChild(label);
        countLabel = label;

        YoStage stage = app.getRootController().stageView.yoStage;
        hintIndicator = new IdeaBulb(stage.getModel().ticker);
        addChild(hintIndicator.bulbImage);
		// The bulb uses the egg's scale, so it sits over the egg at the same size.
		float idebulbScale = eggImage.getScaleX(); 
        hintIndicator.bulbImage.setScaleX(idebulbScale);
        hintIndicator.bulbImage.setScaleY(idebulbScale);
        hintIndicator.setEnabled(false);
        
        // The 16 delay is replaced by 30000 in startTimer() before every start; each tick enables
        // the bulb.
        timer = new Ticker(16, 1);
        timer.onTick.add(onSelected);
        
        setInteractive(true);
        tapHandler.attach(this, onTap);
        app.getModel().getMomentModel().day.onChange.add(onDayChanged);
    }
    
    /**
     * Undoes the constructor's day subscription and tap handler attachment.
     */
    @Override
    protected void doDispose() {
        app.getModel().getMomentModel().day.onChange.remove(onDayChanged);
    	tapHandler.detach();
        super.dispose();
    }

    @Override
    public void update() {
        refresh();
    }

    /**
     * Shows the count only while eggs remain, and invalidates so doLayout() reruns.
     */
    private void refresh() {
        app.getModel().getMomentModel();
		PanelHost inventoryPanelHost = app.getRootController().stageView;
        boolean eggHuntEnabled = inventoryPanelHost.yoStage.getModel().eggHuntModel.isEnabled();
        if (this.eggHuntEnabled != eggHuntEnabled) {
        	this.eggHuntEnabled = eggHuntEnabled;
        	BadgeEvent e = new BadgeEvent(this);
        	onChange.dispatch(e);
        }
        boolean visible = missingEggs != 0;
        countLabel.setVisible(visible);
        if (visible) {
        	countLabel.setText("" + missingEggs);
        }
        invalidate();
    }

    /**
     * Lays out in dpi-scaled units: the egg is raised by 5, the label sits to its right and is
     * vertically centred on it, and the bulb is centred over the egg. The width includes the label
     * text width even when the label is hidden.
     */
    @Override
    protected void doLayout() {
    	float dpi = stage.getUiManager().dpiScale;
        eggImage.setX(0);
        eggImage.setY(-dpi*5);
        countLabel.setX(eggImage.getWidth() + dpi*0);
        countLabel.setY(eggImage.getY() + eggImage.getHeight() / 2 - countLabel.getTextHeight() / 2);
        
        Sprite iconImage = hintIndicator.bulbImage;
        iconImage.setX(eggImage.getX());
        iconImage.setY(eggImage.getY() + eggImage.getHeight() / 2 - iconImage.getHeight() / 2);

        setSize(dpi*0 + eggImage.getWidth() + countLabel.getTextWidth(), eggImage.getHeight());
		super.doLayout();
    }
    
    @Override
    public boolean isActive() {
        return eggHuntEnabled;
    }

	/**
	 * Subscribes only once the badge is on a stage. The count is read directly here, so
	 * onEggCountChanged reacts only to later changes.
	 */
	@Override
	protected void doStageAdded() {
		EggHuntModel eggHuntModel = getEggHuntModel();
		eggHuntModel.onChange.add(onEggCountChanged);
		missingEggs = eggHuntModel.findMissingEggsCount();
		if (missingEggs != 0) {
			startTimer();
		}
		refresh();
	}
	
	/**
	 * Mirrors doStageAdded(): unsubscribes, turns the bulb off, and stops the timer and any
	 * running hint.
	 */
	@Override
	protected void doStageRemoved () {
		getEggHuntModel().onChange.remove(onEggCountChanged);
		hintIndicator.setEnabled(false);
		timer.stop();
		if (hintShown) {
			stopHint();
		}
	}

	/**
	 * Reset first, so a restart counts the full 30000 ms from now.
	 */
	private void startTimer() {
        timer.reset();
		timer.setDelay(30000);
		timer.start();
	}
	
	/**
	 * The hint text is read on the calling thread; a null result is replaced by ":(" in the
	 * dialog.
	 */
	private void showHintDialog() {
		if (!hintShown) {
			startHint();
		}
		final String s = getHintText();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String title = LocaleManager.translate("Idea");
				String msg = s != null ? s : ":(";
				AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
				builder.setTitle(title).setMessage(msg).setCancelable(true);
				builder.create().show();
			}};
		Dispatcher.getInstance().mainThreadController.post(r);
	}

	private String getHintText() {
		PanelHost inventoryPanelHost = app.getRootController().stageView;

		YoStage stage = inventoryPanelHost.yoStage;
		String currentLandscapeId = stage.getLandscape().info.getId();
		
		return buildHintText(currentLandscapeId);
	}
	
	
	/**
	 * The frame listener is added before the animation starts, so the next frame change calls
	 * stopHint().
	 */
	private void startHint() {
		hintShown = true;
		PanelHost inventoryPanelHost = app.getRootController().stageView;
		
		SceneHost planet3dHost = inventoryPanelHost.getInventoryView().getPlanetPanel().planetHost;
		planet3dHost.onFrameChange.add(onFrameChanged);
		AnimatedObject planet = (AnimatedObject)planet3dHost.getContent();
		planet.startAnimation();
	}
	
	private void stopHint() {
		hintShown = false;
		PanelHost inventoryPanelHost = app.getRootController().stageView;
		
		// When the inventory view is gone, only hintShown is cleared.
		if (inventoryPanelHost.getInventoryView() == null) {
			return;
		}
		
		SceneHost planet3dHost = inventoryPanelHost.getInventoryView().getPlanetPanel().planetHost;
		planet3dHost.onFrameChange.remove(onFrameChanged);
		AnimatedObject planet = (AnimatedObject)planet3dHost.getContent();
		planet.stopAnimation();
	}

	private void showFoundDialog() {
		String title = LocaleManager.translate("Easter egg hunt");
		String msg = LocaleManager.translate("You have found all the eggs!") + "\n";
		msg += LocaleManager.translate("Good job.") + "\n";
		if (Host.getInstance().getAppSettings().getHostState().getAdsAllowed()) {
			// The reward line appears only while ads are allowed, with 7 filled into the day
			// count.
			msg += "\n" + LocaleManager.translate("Your reward") + " - " + LocaleManager.format("No advertising for {0} days", new String[] {"" + 7});
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
		builder.setTitle(title).setMessage(msg).setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
		Dialog dialog = builder.create();
		// Touching outside does not close the dialog; the back key still can, since it is
		// cancelable.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void showPlayAgainDialog() {
		String title = LocaleManager.translate("Easter egg hunt");
		String msg = LocaleManager.translate("Play again?");
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
		builder.setTitle(title).setMessage(msg).setCancelable(true);
		String yes = LocaleManager.translate("Yes");
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("eggHunt").setAction("restart").build());
				Runnable r = new Runnable() {
					@Override
					public void run() {
			        	// The restart runs later on app.threadController, so a badge disposed in
			        	// between skips it.
			        	if (myIsDisposed) {
							return;
						}
			        	getEggHuntModel().restart();
					}};
				app.threadController.post(r);
			}});
		builder.create().show();
	}


	private EggHuntModel getEggHuntModel() {
		PanelHost inventoryPanelHost = app.getRootController().stageView;
		return inventoryPanelHost.yoStage.getModel().eggHuntModel;
	}
	
	/**
	 * Returns null when no missing egg is found or the egg has no landscape id; otherwise it names
	 * the egg's landscape by its translated name. The current landscape id is passed to
	 * findNextMissingEgg().
	 */
	public String buildHintText (String currentLandscapeId) {
        EggHuntModel eggHuntModel = getEggHuntModel();
        Egg egg = eggHuntModel.findNextMissingEgg(currentLandscapeId);
		String msg = null;
		if (egg != null) {
			String landscapeId = egg.landscapeId;
			if (landscapeId != null) {
				msg = LocaleManager.format("Look for eggs in {0} landscape", new String[]{LocaleManager.translate(LandscapeInfoCollection.geti().get(landscapeId).getName())});
			}
		}
		return msg;
	}
}
