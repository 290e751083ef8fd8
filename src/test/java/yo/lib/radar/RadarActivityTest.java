package yo.lib.radar;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {

    private static String shownText(Intent intent) {
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void showsTheCallersCoordinatesOrThatTheyAreUnknown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class);
        intent.putExtra("extra_lat", 40.7128);
        intent.putExtra("extra_long", -74.006);
        assertTrue(shownText(intent).contains("40.7128, -74.0060"));

        String unknown = shownText(new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class));
        assertTrue(unknown.contains("Location unknown"));
    }
}
