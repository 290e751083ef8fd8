/*
 * Shows a dimmed box over the wallpaper stage that invites the user to add widgets, with a tap
 * hint and a close button on its corner. Tapping the box opens the offer activity and marks
 * widgets as offered. The close button, or the end of a slow fade-out, hides the box through
 * WallpaperSettings. Settings are written on the main thread through Dispatcher. Follow-up UI work
 * is posted back to the view's own thread and skipped if the view has been disposed by then.
 */
package yo.wallpaper.view;

import android.content.Intent;

import rs.lib.Dispatcher;
import rs.lib.display.Sprite;
import rs.lib.display.Texture;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.text.TextField;
import rs.lib.controls.Button;
import rs.lib.controls.Control;
import rs.lib.display.ContentWrapper;
import rs.lib.display.LayoutContainer;
import rs.lib.controls.ThemeSkin;
import rs.lib.ui.UiManager;
import rs.lib.display.layout.VerticalLayout;
import rs.lib.util.Ticker;

import yo.host.control.MainScreenSkins;
import yo.lib.AppContext;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.WallpaperSettings;

public class WidgetsOfferView extends Control {
	private Wallpaper.WallpaperEngine context;
	private Ticker timer;
	private ContentWrapper root;
	public TextField tapText;
	private TextField message;
	private Button closeButton;
	/**
	 * Stays 0 until the first fade tick switches the timer from its long initial delay to fast
	 * ticks, then stays 1.
	 */
	private int started = 0;

	public WidgetsOfferView(Wallpaper.WallpaperEngine wallpaperEngine) {
		super();
		this.context = wallpaperEngine;
		UiManager stageRenderer = wallpaperEngine.getStageHolder().getGlSurface().getStage().getUiManager();

		float density = stageRenderer.dpiScale;
		
		VerticalLayout layout = new VerticalLayout();
		layout.setGap(5);
		LayoutContainer panel = new LayoutContainer(layout);
		// The box's layout is its panel's, so callers can cap the box width through getLayout().
		myLayout = layout;

		root = new ContentWrapper(panel);
		root.init();
		this.addChild(root);

		Sprite metrics = new Sprite();
		ThemeSkin skin = new ThemeSkin(metrics);
		skin.name = "skin";
		skin.setAlphaProperty("backgroundAlpha");
		skin.setColorProperty("darkBackgroundColor");
		root.setDefaultSkin(skin);

		Button messageHolder = new Button();
		messageHolder.init();
		messageHolder.setInteractive(false);
		messageHolder.setAlphaProperty("alpha");
		messageHolder.setColorProperty("color");
		// Padding scales with dpiScale and is cut to whole pixels: at a scale of 2.0 each side
		// gets 100.
		int padding = (int) (50 * density);
		messageHolder.setPaddingLeft((float) padding);
		messageHolder.setPaddingRight(padding);
		messageHolder.setPaddingTop(padding);
		messageHolder.setPaddingBottom(padding);
		this.message = messageHolder.getTextField();
		this.message.setText(LocaleManager.translate("Add YoWindow widgets - watch the weather forecast with comfort"));
		panel.addChild(messageHolder);

		// The UI manager's skin is cast to MainScreenSkins only to borrow its font style for the
		// tap hint.
		MainScreenSkins mainScreenSkins = (MainScreenSkins) stageRenderer.skin;
		TextField tapLabel = new TextField(mainScreenSkins.getFontStyle());
		this.tapText = tapLabel;
		tapLabel.setText(LocaleManager.translate("Tap to continue"));
		tapLabel.setColor(0xffffff);
		panel.addChild(tapLabel);

		// The whole box reacts to touches, and tapListener narrows these down to taps.
		root.onMotion.add(this.tapListener);
		root.setInteractive(true);
		root.buttonMode = true;
		
		Button closeButtonHolder = new Button();
    	closeButtonHolder.init();
    	closeButtonHolder.setIcon((Texture) null);
    	// The touch area is at least 100 scaled units in each direction, which can be larger than
    	// the icon.
    	closeButtonHolder.minTouchWidth = closeButtonHolder.minTouchHeight = 100 * density;
    	closeButton = closeButtonHolder;
    	closeButton.setIcon(AppContext.getInstance().uiAtlas.getTexture("close-button"));
    	this.addChild(closeButton);
    	closeButton.onAction.add(this.closeListener);
    	
		// The first tick comes after 60 s. From then on, fadeListener controls the timing.
		this.timer = new Ticker(60000L);
		this.timer.onTick.add(this.fadeListener);
		this.timer.start();
	}


	@Override
    protected void doDispose() {
		// Detaches all three listeners and stops the timer, so no touch, click or tick reaches a
		// disposed view.
		root.onMotion.remove(tapListener);
		closeButton.onAction.remove(closeListener);
		this.timer.onTick.remove(this.fadeListener);
    	this.timer.stop();
	}

	@Override
	protected void doLayout() {
		// apply() lays out the panel first, so the width and height read next are current.
		root.apply();
	    float w = root.getWidth();
		this.setSize(w, root.getHeight());
		
		boolean visible = WallpaperSettings.isWidgetsOffered();
		closeButton.setVisible(visible);
		// While widgets have not been offered, the close button stays hidden and is not
		// positioned.
		if (!visible) return;
		
	    closeButton.apply();
	    // Centres the button on the box's top-right corner: with a width of 400 and a 60-wide
	    // button, x = 370 and y = -30. Floor keeps it on whole pixels.
	    closeButton.setX((float)Math.floor(w - closeButton.getWidth()/2));
		closeButton.setY((float)Math.floor(-closeButton.getHeight()/2));
	}
	
	
	private void openWidgetsOffer() {
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context.getContext(), WidgetsOfferActivity.class);
		context.getContext().startActivity(intent);
	}

    private EventListener closeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // The flag is written on the main thread. The redraw is then requested from the view's
            // thread, because the GL view only draws on request.
            Dispatcher.geti().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    WallpaperSettings.setShowWidgetsBox(false);
                }
            });
            getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    if (isDisposed()) return;
                    context.getStageHolder().glView.requestRender();
                }
            });
        }

    };

	private EventListener tapListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent buttonEvent = (TouchEvent) event;
			// Presses, moves and releases that are not taps are ignored.
			if (!buttonEvent.isTap()) return;
			Dispatcher.geti().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					openWidgetsOffer();
					// Marking widgets as offered makes the next layout show the close button, so
					// invalidate() is posted back to the view's thread.
					WallpaperSettings.setWidgetsOffered(true);
					getThreadController().post(new Runnable() {
						@Override
						public void run() {
							if (isDisposed()) return;
							invalidate();
						}
					});
				}
			});
		}
	};

	public TextField getMessage() {
		return this.message;
	}

	// After the first tick the timer runs fast and fades the box out over five minutes
	private EventListener fadeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (started == 0) {
				started = 1;
				timer.setDelay(40);
				timer.reset();
				timer.start();
			}

			// Alpha drops linearly with the elapsed time: at 150000 ms it is 0.5, and past 300000
			// ms it goes negative.
			float alpha = 1 - timer.getElapsed() / 300000.0F;
			if (alpha < 0) {
				timer.stop();
				Dispatcher.geti().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						WallpaperSettings.setShowWidgetsBox(false);
						getThreadController().post(new Runnable() {
							@Override
							public void run() {
								if (isDisposed()) return;
								context.getStageHolder().glView.requestRender();
							}
						});
					}
				});
				// Alpha is clamped to 0 so the box ends fully transparent and is never given a
				// negative value.
				alpha = 0;
			}
			root.setAlpha(alpha);
		}

	};}
