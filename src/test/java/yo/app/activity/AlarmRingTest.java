package yo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.app.AppTestEnv.awaitStart;
import static yo.app.AppTestEnv.getApp;
import static yo.app.AppTestEnv.idle;
import static yo.app.AppTestEnv.startServerWithHome;
import static yo.app.AppTestEnv.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;

import com.android.deskclock.AlarmInitReceiver;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import rs.lib.controls.Button;
import rs.lib.event.Event;
import rs.lib.gl.host.ShadowGLSurfaceView;
import rs.lib.json.JsonUtil;

import stubs.ServerStandIn;

import yo.app.AppController;
import yo.app.AppTestEnv.Condition;
import yo.app.inspector.hud.HudPanel;
import yo.host.storage.AlarmStore;
import yo.host.ui.alarm.RingtonePickerActivity;

/**
 * An alarm set a minute ahead: AlarmManager → MainActivity with the trigger action → sound and the
 * HUD alarm panel → snooze or dismiss through the panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGLSurfaceView.class})
public class AlarmRingTest {
    // Registered with ShadowMediaPlayer in setUp with a 1000 ms duration, so MediaPlayer can play
    // it instead of failing for lack of media.
    private static final Uri SYSTEM_RINGTONE = Uri.parse("content://media/internal/audio/media/7");

    private ServerStandIn server;
    private ActivityController<MainActivity> activityController;
    private Application context;
    // Shadow of the most recently created MediaPlayer, set by the create listener installed in
    // setUp.
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = startServerWithHome(true);

        // Options outlive a test, so alarms of earlier tests are dropped.
        JSONArray alarms = AlarmStore.getAlarms(true);
        for (int i = 0; i < alarms.length(); i++) {
            AlarmStore.removeAlarm(JsonUtil.getLong(alarms.optJSONObject(i), "_id", -1L));
        }
        AlarmInitReceiver.a(context);

        // Clears tones recorded by earlier tests, so the last played tone checked in the first
        // test belongs to this test.
        ShadowToneGenerator.reset();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, SYSTEM_RINGTONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = shadow;
            }
        });
    }

    @After
    public void tearDown() {
        // The create listener is static, so it is removed before it can keep writing players into
        // this finished instance.
        ShadowMediaPlayer.setCreateListener(null);
        if (activityController != null) {
            // Null if the test failed before any activity was built.
            activityController.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void alarmAMinuteAheadFiresMainActivityWhichRingsAndShowsThePanel() throws Exception {
        long now = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = setAlarmAMinuteAhead(RingtonePickerActivity.APP_RINGTONE);
        // The alarm is stored by hour and minute one minute ahead, so its trigger falls after now
        // and at most 60000 ms later.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 60000);

        HudPanel panel = fireAndWaitForPanel(alarm);
        assertTrue(panel.isOpen());
        // the app's own ringtone is a generated tone, looping until snooze or dismiss
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        assertEquals(ToneGenerator.TONE_CDMA_HIGH_L, tones.get(tones.size() - 1).type());
    }

    @Test
    public void snoozeStopsTheSoundAndRingsAgainTenMinutesLater() throws Exception {
        HudPanel panel = fireAndWaitForPanel(setAlarmAMinuteAhead(SYSTEM_RINGTONE));
        // The system ringtone plays through MediaPlayer, so player holds its shadow, already in
        // the started state.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // now is taken before the press, so the ten-to-eleven-minute window below is measured from
        // a time no later than the snooze.
        long now = System.currentTimeMillis();
        press(panel, "snooze");
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        // Snooze also finishes the activity that the alarm started.
        assertTrue(activityController.get().isFinishing());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarmManager()).peekNextScheduledAlarm();
        assertTrue(next.triggerAtTime >= now + 10 * 60000 && next.triggerAtTime < now + 11 * 60000);
    }

    @Test
    public void dismissStopsTheSoundAndTurnsTheAlarmOff() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = setAlarmAMinuteAhead(SYSTEM_RINGTONE);
        // The scheduled intent carries the alarm instance id under _id. It is read before firing
        // so the store can be checked for that instance after dismiss.
        long instanceId = shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", -1L);
        HudPanel panel = fireAndWaitForPanel(alarm);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        press(panel, "dismiss");
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(AlarmStore.getAlarmInstance(instanceId));
        // With the only alarm dismissed, AlarmManager has nothing left scheduled.
        assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Adds the alarm as the alarm list does and returns what AlarmManager got for it.
     */
    private ShadowAlarmManager.ScheduledAlarm setAlarmAMinuteAhead(Uri ringtone) {
        // The current time plus one minute. Only its hour and minute go into the stored alarm.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, 1);
        JSONObject alarm = new JSONObject();
        // The store hands out a fresh id, so the new alarm does not clash with one already stored.
        JsonUtil.set(alarm, "_id", AlarmStore.getNextAlarmId());
        JsonUtil.set(alarm, "hour", time.get(Calendar.HOUR_OF_DAY));
        JsonUtil.set(alarm, "minutes", time.get(Calendar.MINUTE));
        JsonUtil.set(alarm, "enabled", 1);
        JsonUtil.set(alarm, "ringtone", ringtone.toString());
        AlarmStore.addAlarm(alarm);
        AlarmInitReceiver.a(context);
        // A peek leaves the scheduled alarm in place, so later checks still see it.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager()).peekNextScheduledAlarm();
        assertNotNull(scheduled);
        return scheduled;
    }

    /**
     * Starts MainActivity with the intent the alarm carries, as AlarmManager would.
     */
    private HudPanel fireAndWaitForPanel(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The intent must carry the alarm-triggered action. MainActivity is built with it
        // directly, without sending the PendingIntent.
        assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", intent.getAction());
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The app must have started and shown the weather before the panel is polled, because the
        // panel belongs to its stage view.
        final AppController app = awaitStart(getApp(activityController));
        waitFor(new Condition() {
            public boolean done() {
                return app.getRootController().stageView.getAlarmPanel().isOpen();
            }
        });
        return app.getRootController().stageView.getAlarmPanel();
    }

    /**
     * Taps the panel's button on the controller thread and waits until the panel has closed and
     * the state change has reached the alarm receiver.
     */
    private void press(final HudPanel panel, final String button) throws Exception {
        AppController app = getApp(activityController);
        // The button's onAction is dispatched on the controller thread, so the tap is posted there
        // instead of being dispatched from the test thread.
        app.threadController.post(new Runnable() {
            @Override
            public void run() {
                ((Button) panel.getChildByName(button)).onAction.dispatch(new Event("action"));
            }
        });
        waitFor(new Condition() {
            public boolean done() {
                return !panel.isOpen();
            }
        });
        // Each idle round gives the looper 50 ms and then sleeps 20 ms. Ten rounds after the panel
        // closes let the snooze or dismiss work settle before the caller checks the player and the
        // store.
        for (int i = 0; i < 10; i++) {
            idle();
        }
    }

}
