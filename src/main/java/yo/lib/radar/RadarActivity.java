package yo.lib.radar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Locale;

import rs.lib.locale.LocaleManager;

import yo.lib.radar.utils.LayoutUtils;

/**
 * Weather radar screen for a location, opened from the main screen's menu with the location's
 * coordinates in "extra_lat" and "extra_long"; both are absent when the position is unknown.
 * The app has no radar data source, so the screen names the position and says that no radar
 * data is shown.
 */
public class RadarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(LocaleManager.translate("Radar"));

        Intent intent = getIntent();
        String position;
        if (intent.hasExtra("extra_lat") && intent.hasExtra("extra_long")) {
            double lat = intent.getDoubleExtra("extra_lat", Double.NaN);
            double lon = intent.getDoubleExtra("extra_long", Double.NaN);
            position = String.format(Locale.US, "%.4f, %.4f", lat, lon);
        } else {
            position = LocaleManager.translate("Location unknown");
        }

        TextView text = new TextView(this);
        int padding = LayoutUtils.convertDipToPixels(this, 16);
        text.setPadding(padding, padding, padding, padding);
        text.setText(position + "\n" + LocaleManager.translate("No radar data available"));
        setContentView(text);
    }
}
