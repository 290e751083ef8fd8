// Stand-in for AlarmInitReceiver of the AOSP DeskClock alarm code (renamed by the decompiler), which
// no registry serves. Brings the alarm instances in the app's AlarmStore in line with the alarms and
// schedules the earliest one with AlarmManager; at its time MainActivity gets
// "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" with the instance "_id".
package com.android.deskclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import rs.lib.json.JsonUtil;
import yo.app.activity.MainActivity;
import yo.host.storage.AlarmStore;
import yo.host.ui.alarm.AlarmListActivity;

public class AlarmInitReceiver extends BroadcastReceiver {
    public static final String ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";

    @Override
    public void onReceive(Context context, Intent intent) {
        a(context);
    }

    /**
     * Instances of removed or disabled alarms are dropped; an enabled alarm without an instance
     * gets one at its next hour:minutes after now. The earliest instance is then scheduled, or the
     * schedule is cancelled when there is none.
     */
    public static void a(Context context) {
        Set<Long> planned = new HashSet<Long>();
        JSONObject next = null;
        JSONArray instances = AlarmStore.getAlarmInstances(true);
        for (int i = 0; i < instances.length(); i++) {
            JSONObject instance = instances.optJSONObject(i);
            long alarmId = JsonUtil.getLong(instance, "alarm_id", -1L);
            JSONObject alarm = AlarmStore.getAlarm(alarmId);
            if (alarm == null || JsonUtil.getInt(alarm, "enabled") != 1) {
                AlarmStore.removeAlarmInstance(JsonUtil.getLong(instance, "_id", -1L));
                continue;
            }
            planned.add(alarmId);
            next = earlier(next, instance);
        }

        long now = System.currentTimeMillis();
        JSONArray alarms = AlarmStore.getAlarms(true);
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.optJSONObject(i);
            long alarmId = JsonUtil.getLong(alarm, "_id", -1L);
            if (JsonUtil.getInt(alarm, "enabled") != 1 || planned.contains(alarmId)) {
                continue;
            }
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(now);
            time.set(Calendar.HOUR_OF_DAY, JsonUtil.getInt(alarm, "hour"));
            time.set(Calendar.MINUTE, JsonUtil.getInt(alarm, "minutes"));
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            if (time.getTimeInMillis() <= now) {
                time.add(Calendar.DAY_OF_YEAR, 1);
            }
            JSONObject instance = new JSONObject();
            long id = AlarmStore.getNextAlarmInstanceId();
            JsonUtil.set(instance, "_id", id);
            JsonUtil.set(instance, "alarm_id", alarmId);
            JsonUtil.set(instance, "time", time.getTimeInMillis());
            if (alarm.has("ringtone")) {
                JsonUtil.set(instance, "ringtone", JsonUtil.getString(alarm, "ringtone"));
            }
            JsonUtil.set(instance, "volume", (double) JsonUtil.getFloat(alarm, "volume", 1f));
            AlarmStore.addAlarmInstance(instance);
            next = earlier(next, instance);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (next == null) {
            alarmManager.cancel(createTriggerIntent(context, -1L));
            return;
        }
        long time = JsonUtil.getLong(next, "time", 0L);
        PendingIntent operation = createTriggerIntent(context, JsonUtil.getLong(next, "_id", -1L));
        // Exact alarms need the exact-alarm permission from Android 12 on; without it the alarm
        // is still set, only the system may deliver it a little late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent show = new Intent(context, AlarmListActivity.class);
            show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent showIntent = PendingIntent.getActivity(context, 0, show, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, showIntent), operation);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, operation);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, operation);
        }
    }

    private static JSONObject earlier(JSONObject a, JSONObject b) {
        if (a == null || JsonUtil.getLong(b, "time", 0L) < JsonUtil.getLong(a, "time", 0L)) {
            return b;
        }
        return a;
    }

    /**
     * There is one schedule at a time, so the request code is fixed and a new instance id
     * replaces the old one.
     */
    private static PendingIntent createTriggerIntent(Context context, long instanceId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_ALARM_TRIGGERED);
        intent.putExtra("_id", instanceId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, 0, intent, flags);
    }
}
