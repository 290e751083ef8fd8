package yo.host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.time.DateUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class HostLocaleTest {

    @Test
    public void hudUpdateTimeIsEnglishAfterStart() {
        // The current locale is the device's ("en-US"), which has no table of its own, so this
        // also takes the fallback to the "en" table that Host loads.
        assertEquals("2 min ago", DateUtils.formatRelativeDuration(120, false));
    }
}
