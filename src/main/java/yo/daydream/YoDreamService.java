/*
 * Runs the app scene as an Android daydream. On attach it applies the stored full-screen,
 * night-mode and volume settings, reports a screen view to Analytics, builds a DreamScreen and
 * attaches it to the layout. Once the location has loaded, the exit handler is registered on the
 * controller's thread. Detaching removes the open-app listener under the same lock and then
 * disposes the controller. The dream ends when the controller fires its open event, when the exit
 * callback runs, or when the open-app button is pressed, which also starts MainActivity.
 */
package yo.daydream;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.service.dreams.DreamService;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;

@SuppressLint("NewApi")
public class YoDreamService extends DreamService {

  private DreamScreen controller;
  private boolean detached = false;
  private boolean exitHandlerRegistered = false;
  /**
   * Guards detached and exitHandlerRegistered, which both the main thread and the controller's
   * thread touch, so adding and removing the open-app listener cannot interleave.
   */
  private final Object lock = new Object();

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    setInteractive(true);
    setFullscreen(DreamPrefs.isFullscreen());
    // Night mode dims the screen, so "bright" is its opposite.
    setScreenBright(!DreamPrefs.isNightMode());
    Tracker tracker = Host.getInstance().getTracker();
    String screenName = Config.isTv ? "TvDaydream" : "Daydream";
    tracker.setScreenName(screenName);
    tracker.send(new HitBuilders.AppViewBuilder().build());

    setContentView(R.layout.daydream);
    controller = new DreamScreen(this);
    controller.setLocationMode(2);
    controller.initView();
    float v = DreamPrefs.getVolume();
    controller.getSoundManager().setVolume(v);
    controller.onLocationReady.add(hideSplashListener);
    controller.onLocationLoaded.add(readyListener);
    controller.onOpenEvent.add(finishListener);

    RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_content);
    controller.attachTo(layout);
  }

    @Override
  public void onDetachedFromWindow() {
    synchronized (lock) {
      detached = true;
      // The button listener is added only when not on TV, so it is removed only in that case. The
      // button already exists here because registering it created it.
      if (exitHandlerRegistered && !Config.isTv) {
        controller.getOpenAppButton().onAction.remove(exitListener);
      }
    }
    controller.dispose();
    controller = null;
    super.onDetachedFromWindow();
  }

  private void onSplashHidden() {

  }

  public void scheduleSetup() {
    // After detach the controller is null, so nothing is posted. The posted task checks the flag
    // again under the lock because detach may happen before the task runs.
    if (detached) return;
    controller.threadController.post(new Runnable(){

      @Override
      public void run() {
        synchronized (lock) {
          if (detached) return;
          registerExitHandler();
        }
      }});
  }

  private void registerExitHandler() {
    controller.getScreenController().exitCallback = new Runnable() {
      @Override
      public void run() {
        Dispatcher.getInstance().mainThreadController.post(new Runnable(){

          @Override
          public void run() {
            finish();
          }});
      }
    };
    exitHandlerRegistered = true;
    // On TV the open-app button is never requested, so it is never created and only the exit
    // callback is set.
    if (!Config.isTv) {
      controller.getOpenAppButton().onAction.add(exitListener);
    }
  }

  @Override
  public void onDreamingStarted() {
    super.onDreamingStarted();
    Log2.log("onDreamingStarted()");
    if (detached) return;
    controller.onStart();
  }

  @Override
  public void onDreamingStopped() {
    Log2.log("onDreamingStopped()");
    if (detached) return;
    controller.onStop();
    super.onDreamingStopped();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (controller == null || detached) return;
    controller.onHudPause();
  }

  private EventListener hideSplashListener = new EventListener() {

    @Override
    public void onEvent(Event event) {
      onSplashHidden();
    }
  };

  private EventListener readyListener = new EventListener() {

    @Override
    public void onEvent(Event event) {
      scheduleSetup();
    }};

  // Opens the main app and ends the dream.
  private EventListener exitListener = new EventListener() {

    @Override
    public void onEvent(Event event) {
      Dispatcher.getInstance().mainThreadController.post(new Runnable() {

        @Override
        public void run() {
          Dispatcher.getInstance().mainThreadController.post(new Runnable() {

            @Override
            public void run() {
              // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
              // rather than from an activity context.
              Intent intent = new Intent();
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              intent.setClass(YoDreamService.this, MainActivity.class);
              startActivity(intent);
              YoDreamService.this.finish();
            }
          });
        }
      });

    }
  };

  private EventListener finishListener = new EventListener() {

    @Override
    public void onEvent(Event event) {
        finish();
    }
  };
}
