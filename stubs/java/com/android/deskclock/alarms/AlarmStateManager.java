// Stand-in for AlarmStateManager of the AOSP DeskClock alarm code (renamed by the decompiler), which
// no registry serves. Its state-change intents come back to this receiver, which snoozes or
// dismisses the alarm instance in the app's AlarmStore and schedules the next ring.
package com.android.deskclock.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.host.storage.AlarmStore;

import com.android.deskclock.AlarmInitReceiver;

public class AlarmStateManager extends BroadcastReceiver {
    private static final String CHANGE_STATE_ACTION = "change_state";
    private static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";
    public static final int SNOOZE_STATE = 4;
    public static final int DISMISSED_STATE = 7;
    private static final long SNOOZE_MS = 10 * 60 * 1000L;

    /**
     * An intent for this receiver that moves the instance to state (4 snoozed, 7 dismissed).
     */
    public static Intent createStateChangeIntent(Context context, String tag, com.android.deskclock.provider.AlarmInstance instance, Integer state) {
        Intent intent = new Intent(context, AlarmStateManager.class);
        intent.setAction(CHANGE_STATE_ACTION);
        intent.addCategory(tag);
        intent.putExtra("_id", instance.id);
        if (state != null) {
            intent.putExtra(ALARM_STATE_EXTRA, state.intValue());
        }
        return intent;
    }

    /**
     * Snooze moves the instance SNOOZE_MS ahead of now. Dismiss removes it and turns its alarm off,
     * since alarms here ring once.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CHANGE_STATE_ACTION.equals(intent.getAction())) {
            return;
        }
        long id = intent.getLongExtra("_id", -1L);
        JSONObject instance = AlarmStore.getAlarmInstance(id);
        if (instance == null) {
            return;
        }
        int state = intent.getIntExtra(ALARM_STATE_EXTRA, -1);
        if (state == SNOOZE_STATE) {
            JsonUtil.set(instance, "time", System.currentTimeMillis() + SNOOZE_MS);
            AlarmStore.setAlarmInstance(id, instance);
        }
        else if (state == DISMISSED_STATE) {
            AlarmStore.removeAlarmInstance(id);
            long alarmId = JsonUtil.getLong(instance, "alarm_id", -1L);
            JSONObject alarm = AlarmStore.getAlarm(alarmId);
            if (alarm != null) {
                JsonUtil.set(alarm, "enabled", 0);
                AlarmStore.setAlarm(alarmId, alarm);
            }
        }
        AlarmInitReceiver.a(context);
    }
}
