/*
 * Checks that AboutActivity loads its bundled HTML page into the WebView with the template
 * placeholders filled in, reading the page from Robolectric's record of the last
 * loadDataWithBaseURL call.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.app.R;
import yo.host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class AboutActivityTest {

    @Test
    public void showsTheBundledPageWithVersionAndDevice() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        String html = shadowOf((WebView) activity.findViewById(R.id.web_content)).getLastLoadDataWithBaseURL().data;
        // No "<?=" may remain, which means every placeholder was replaced. The device manufacturer
        // must appear as a quoted value.
        assertFalse(html.contains("<?="));
        assertTrue(html.contains("manufacturer: \"" + Build.MANUFACTURER + "\""));
    }
}
