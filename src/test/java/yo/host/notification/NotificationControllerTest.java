/*
 * Tests the ongoing weather notification built by NotificationController against a local server
 * that has a home location. It covers the big and compact views, day taps, the tap receiver,
 * turning the notification off after a tap, and the night theme. Each test enables the
 * notification and waits until the big view shows a numeric temperature. The notification is read
 * from the shadow NotificationManager under id 30, and its RemoteViews are inflated with apply so
 * their widgets can be checked. tearDown disables the notification and resets the theme in the
 * shared options before stopping the server.
 */
package yo.host.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import stubs.ServerStandIn;

import rs.lib.time.DateUtils;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.storage.NotificationPrefs;
import yo.host.storage.Options;
import yo.widget.WidgetTestEnv;

// Wide enough for the 8 day cells of the big view.
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class, qualifiers = "w600dp-h1000dp")
public class NotificationControllerTest {
    private ServerStandIn myServer;

    @Before
    public void setUp() throws Exception {
        myServer = WidgetTestEnv.startServerWithHome();
    }

    @After
    public void tearDown() throws Exception {
        // Options outlive the test: turn the notification off while this test's application still runs,
        // so no controller stays on with a receiver of it.
        NotificationPrefs.setEnabled(false);
        NotificationPrefs.setTheme(NotificationPrefs.THEME_DEFAULT);
        // apply commits both changes, so a controller still running sees the notification turned
        // off.
        Options.getMainThreadInstance().apply();
        WidgetTestEnv.stopServer(myServer);
    }

    private static Notification posted() {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null while nothing is posted under id 30 or after it was cancelled, which the
        // turned-off test relies on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30);
    }

    private static View apply(android.widget.RemoteViews views) {
        // Inflates the remote views with no parent so their children can be found by id.
        return views.apply(RuntimeEnvironment.getApplication(), null);
    }

    /**
     * Starts a controller as Host does, with the notification enabled, and waits for the weather in it.
     */
    private static void enableWithForecast() throws Exception {
        NotificationPrefs.setEnabled(true);
        new NotificationController().start();
        // The temperature must start with an optional minus and digits, as in -3 or 12, so text
        // without a leading number keeps the wait going.
        WidgetTestEnv.waitFor(() -> posted() != null && posted().bigContentView != null
            && ((TextView) apply(posted().bigContentView).findViewById(R.id.temperature)).getText().toString().matches("-?\\d+.*"));
    }

    @Test
    public void postsTheOngoingForecastWithTheBigView() throws Exception {
        enableWithForecast();
        Notification notification = posted();
        // A nonzero FLAG_ONGOING_EVENT bit means the notification is ongoing.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        View big = apply(notification.bigContentView);
        // Eight day cells in the first forecast row, which the w600dp qualifier leaves room for;
        // the time bar row has nine children.
        assertEquals(8, ((ViewGroup) big.findViewById(R.id.forecast_row1)).getChildCount());
        assertEquals(9, ((ViewGroup) big.findViewById(R.id.timeBar_row)).getChildCount());
        View compact = apply(notification.contentView);
        // The greedy pattern removes everything up to the last ". ", so only the place name after
        // it is compared.
        assertEquals("Oxford", ((TextView) compact.findViewById(R.id.top)).getText().toString().replaceAll(".*\\. ", ""));
    }

    /** The broadcast of a tap on the day after tomorrow. */
    private static Intent dayTap(Context context) {
        // setPackage limits the broadcast to this app, so a receiver that is not exported still
        // gets it.
        Intent tap = new Intent("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED").setPackage(context.getPackageName());
        tap.putExtra("locationId", "#home");
        tap.putExtra("extra_item_id", 2);
        // Two days ahead in milliseconds, 2 * 86400000, formatted as a date, matching item id 2.
        tap.putExtra("date", DateUtils.formatDate(new Date(System.currentTimeMillis() + 2 * 86400000L)));
        return tap;
    }

    /**
     * A tap on a day selects it in the notification; a second tap on it opens the app at that day.
     */
    @Test
    public void dayTapSelectsTheDayThenOpensTheApp() throws Exception {
        enableWithForecast();
        Context context = RuntimeEnvironment.getApplication();
        Intent tap = dayTap(context);
        // The first tap only selects the day, so no activity has started.
        context.sendBroadcast(tap);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The same tap again opens MainActivity with the action "open".
        context.sendBroadcast(tap);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("open", started.getAction());
    }

    /**
     * The tap receiver is only for this app's own broadcasts, and a broadcast without extras changes nothing.
     */
    @Test
    public void theTapReceiverIsPrivateAndIgnoresABroadcastWithoutExtras() throws Exception {
        enableWithForecast();
        Context context = RuntimeEnvironment.getApplication();
        int found = 0;
        // Every receiver whose filter has the tap action must be registered with
        // RECEIVER_NOT_EXPORTED; found proves there is at least one.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (!receiver.getIntentFilter().hasAction("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED")) continue;
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            found++;
        }
        assertNotEquals(0, found);
        // No location, item or date extras, so nothing is selected and no activity starts.
        context.sendBroadcast(new Intent("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED").setPackage(context.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Turning the notification off while a tapped day is shown keeps it off: the 5-minute timer
     * that returns the notification to the live day stops with it.
     */
    @Test
    public void aNotificationTurnedOffAfterADayTapStaysOff() throws Exception {
        enableWithForecast();
        Context context = RuntimeEnvironment.getApplication();
        Intent tap = dayTap(context);
        context.sendBroadcast(tap);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        NotificationPrefs.setEnabled(false);
        Options.getMainThreadInstance().apply();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Disabling after a tap removes the notification at once.
        assertNull(posted());
        // Advancing the looper six minutes, past the five-minute timer, shows the notification is
        // not posted again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(6));
        assertNull(posted());
    }

    @Test
    public void nightThemeGivesWhiteTextOnBlack() throws Exception {
        // The theme is set before enabling, so the first posted notification already uses it.
        NotificationPrefs.setTheme("night");
        enableWithForecast();
        View compact = apply(posted().contentView);
        assertEquals(Color.WHITE, ((TextView) compact.findViewById(R.id.top)).getCurrentTextColor());
        // The background color is read from the ColorDrawable of the layout root.
        assertEquals(Color.BLACK, ((ColorDrawable) compact.findViewById(R.id.notification_layout).getBackground()).getColor());
    }
}
