/*
 * Shows the widgets offer: a translated message, a button that sends the user to the home screen,
 * and a looping video from the app assets on a SurfaceView. When the surface is created, a new
 * thread loads and prepares the video and sizes the view to its aspect ratio. It then hands the
 * player over on the UI thread. videoThread marks the current load: onStop clears it and releases
 * any running player, and a load that finishes after that releases its own player instead of
 * starting it.
 */
package yo.wallpaper.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import rs.lib.Log2;
import rs.lib.locale.LocaleManager;
import rs.lib.util.StringUtils;
import yo.app.R;

public class WidgetsOfferActivity extends Activity implements SurfaceHolder.Callback{

	private MediaPlayer player;
	private SurfaceView videoView;
	private Thread videoThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgets_offer_layout);
		final TextView textView = (TextView)findViewById( R.id.add_widgets );
		textView.setText(LocaleManager.translate("Add YoWindow widgets - watch the weather forecast with comfort"));
		Button button = (Button)findViewById(R.id.widgets_offer_ok_button);
		// With no button, the video view is never hooked up either, so no video plays.
		if( button == null ) {
			Log2.error("button missing");
		}
		else {
			button.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Leaving goes to the launcher home screen and then finishes this
							// activity; back does the same.
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_HOME);
							startActivity(i);
							finish();								
						}
					}
					);
			videoView = (SurfaceView)findViewById(R.id.widgets_offer_video_view);		
			videoView.getHolder().addCallback(this);
		}
	}
	
	@Override
	protected void onStop() {
		// Clearing videoThread makes any load still in progress release its player rather than
		// start it.
		videoThread = null;
		if (player != null) {
			try{
				player.release();
				player = null;
			} catch(Exception e) {
				
			}
		}
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
		finish();
	}
	
	/**
	 * Runs on the thread made in surfaceCreated. MediaPlayer.prepare blocks until the video is
	 * ready, so this work stays off the UI thread.
	 */
	private void playVideo() {
		ViewGroup view = (ViewGroup)findViewById(R.id.video_panel);
		int width = view.getWidth();
		int height = view.getHeight();
		
		final MediaPlayer mp = new MediaPlayer();
		final Thread self = Thread.currentThread();
		mp.setDisplay(videoView.getHolder());
		try {
			AssetFileDescriptor afd = getAssets().openFd("wallpaper_wigets_short.mp4");
			try {
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				// The descriptor is closed whether or not setDataSource succeeds.
				afd.close();
			}
			mp.prepare();
		} catch (IOException e) {
			Log2.error(StringUtils.stackTraceToString(e));
			// If loading fails the player is released and no video is shown.
			mp.release();
			return;
		}
		int vWidth = mp.getVideoWidth();
		int vHeight = mp.getVideoHeight();
		final ViewGroup.LayoutParams params = videoView.getLayoutParams();
		View rootView = findViewById(R.id.root_view);
		// Landscape fits the panel height: a 1280x720 video in a 600 px tall panel gets width 1280
		// * 600 / 720 = 1066.
		if (rootView.getWidth() >= rootView.getHeight()) {
			//horizontal orientation
			params.height = height;
			params.width = (int)(vWidth * ((float)height / vHeight));
		}
		else {
			//vertical orientation
			params.width = width;
			// Portrait fits the panel width: the same video in a 720 px wide panel gets height 720
			// / 1280 * 720 = 405.
			params.height = (int)((float)width / (float)vWidth * vHeight);
		}
		// The player hand-off and view changes run on the UI thread, where onStop also runs, so
		// the videoThread check and the release cannot interleave.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (videoThread != self) {
					// The activity stopped while the video was loading.
					mp.release();
					return;
				}
				// Only once stored here can onStop release this player.
				player = mp;
				videoView.setLayoutParams(params);
				player.setLooping(true);
				player.start();				
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		// Each new surface starts a fresh load. The field now names this thread, so an older load
		// that finishes later releases its player.
		videoThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				WidgetsOfferActivity.this.playVideo();	
			}
		});
		videoThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		
	}
	
}
