/*
 * Runs the main app scene in a full-screen activity, without the daydream service, using a
 * MainController built with a null argument. The splash view is hidden once the location is ready.
 * Pause and resume are forwarded to the controller.
 */
package yo.daydream;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.AppController;
import yo.app.R;
import yo.app.activity.MainController;

public class DreamTestActivity extends AppCompatActivity {
	private AppController appController;
	private EventListener hideSplashListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			hideSplash();
		}
	};
	private EventListener readyListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			onSplashDone();
		}
	};
	private boolean destroyed = false;
	/**
	 * Starts true so that the first onResume reaches the controller. After that, onResume forwards
	 * only once per onPause, so the controller is never resumed twice in a row.
	 */
	private boolean needsResume = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		// The action bar is requested and then hidden, and the window flag hides the status bar.
		getSupportActionBar().hide();
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_main);
		appController = new MainController(null);
		appController.initView();
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_content);
		// The scene fills main_content, and the app starts loading once its surface is there.
		appController.attachTo(layout);
		appController.onLocationReady.add(hideSplashListener);
		appController.onLocationLoaded.add(readyListener);

	}

	@Override
	 protected void onDestroy() {
		super.onDestroy();
		// Later callbacks check this flag and return before touching the controller, which is null
		// from here on.
		destroyed = true;
		appController.dispose();
		appController = null;
	}

	 private void hideSplash() {
			View v = findViewById(R.id.splash_view);
			v.setVisibility(View.GONE);
	}

	public void onSplashDone() {
		if (destroyed) return;
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		if (destroyed) return;
		needsResume = true;
		appController.onPause();
		if (!appController.isPreloading()) return;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (destroyed) return;
		if (!needsResume) return;
		needsResume = false;
		appController.onResume();
		if (!appController.isPreloading()) return;
	}
	
}
