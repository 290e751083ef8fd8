package yo.lib.radar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.net.UrlLoader;

import yo.lib.R;
import yo.lib.model.server.YoServer;

/**
 * Weather radar screen for a location, opened from the main screen's menu with the location's
 * coordinates in "extra_lat" and "extra_long"; both are absent when the position is unknown.
 * The picture of the area around the position comes from the weather server (request=radar),
 * loaded on the loader's thread, its events handed to the main thread.
 */
public class RadarActivity extends Activity {

    private UrlLoader myLoader;
    private ImageView myImage;
    private TextView myText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(LocaleManager.translate("Radar"));
        setContentView(R.layout.radar_activity);
        myImage = (ImageView) findViewById(R.id.radar_image);
        myText = (TextView) findViewById(R.id.radar_text);

        Intent intent = getIntent();
        if (!intent.hasExtra("extra_lat") || !intent.hasExtra("extra_long")) {
            myText.setText(LocaleManager.translate("Location unknown"));
            return;
        }
        double lat = intent.getDoubleExtra("extra_lat", Double.NaN);
        double lon = intent.getDoubleExtra("extra_long", Double.NaN);
        myText.setText(LocaleManager.translate("Loading"));
        myLoader = new UrlLoader();
        myLoader.addEventListener("onLoaderComplete", onLoaded);
        myLoader.addEventListener("onLoaderIOError", onLoaded);
        myLoader.load(YoServer.geti().getServerScriptUrl() + "?request=radar&lat=" + lat + "&lon=" + lon);
    }

    @Override
    protected void onDestroy() {
        if (myLoader != null) {
            myLoader.removeEventListener("onLoaderComplete", onLoaded);
            myLoader.removeEventListener("onLoaderIOError", onLoaded);
            myLoader = null;
        }
        super.onDestroy();
    }

    private EventListener onLoaded = new EventListener() {
        @Override
        public void onEvent(Event event) {
            byte[] data = "onLoaderComplete".equals(event.getType()) ? myLoader.getData() : null;
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                myText.setText(LocaleManager.translate("Radar could not be loaded"));
                return;
            }
            myImage.setImageBitmap(bitmap);
            myText.setVisibility(View.GONE);
        }
    };
}
