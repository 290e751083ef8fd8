/*
 * Lists the alarms from AlarmStore and edits them in place. Each change is applied to the alarm's
 * JSON object, written back through save (or addAlarm for a new alarm), and followed by
 * AlarmInitReceiver.a and a reload of the list from the store. Ringtone picking goes through
 * RingtonePickerActivity with startActivityForResult. The alarm being edited is remembered in
 * myRingtoneAlarmId, which survives recreation through the saved instance state, and is read again
 * from the store when the result arrives. Times are edited in a TimePickerDialog using the
 * device's 12- or 24-hour setting.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.deskclock.AlarmInitReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rs.lib.json.JsonUtil;
import yo.app.R;
import yo.host.storage.AlarmStore;

/**
 * The alarms in AlarmStore: each row sets the time, turns the alarm on or off, picks the ringtone
 * and removes it. Every change plans the alarm anew and reschedules through AlarmInitReceiver.
 */
public class AlarmListActivity extends AppCompatActivity {
    /**
     * The request code that onActivityResult checks to recognise a ringtone pick.
     */
    private static final int REQUEST_RINGTONE = 1;

    private AlarmAdapter myAdapter;
    /** the alarm whose ringtone is being picked */
    private long myRingtoneAlarmId = -1;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AlarmListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_list_activity);
        if (savedInstanceState != null) {
            // Restored so that a pick returning after the activity was recreated still reaches the
            // right alarm.
            myRingtoneAlarmId = savedInstanceState.getLong("ringtoneAlarmId", -1);
        }
        myAdapter = new AlarmAdapter();
        ((ListView) findViewById(R.id.alarm_list)).setAdapter(myAdapter);
        findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                // Id -1 means a new alarm; the dialog opens at the current hour and minute.
                pickTime(-1, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            }
        });
        reload();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("ringtoneAlarmId", myRingtoneAlarmId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request or a missing result leaves the alarm unchanged.
        if (requestCode != REQUEST_RINGTONE || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // The alarm is fetched from the store rather than from the list rows; if getAlarm returns
        // null or no uri was picked, the pick is dropped.
        JSONObject alarm = AlarmStore.getAlarm(myRingtoneAlarmId);
        if (alarm == null || uri == null) {
            return;
        }
        JsonUtil.set(alarm, "ringtone", uri.toString());
        save(myRingtoneAlarmId, alarm);
    }

    /**
     * A new alarm (id -1) is added switched on with the app's ringtone; setting the time of an
     * existing one switches it on too.
     */
    private void pickTime(final long id, int hour, int minutes) {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                JSONObject alarm = id == -1 ? new JSONObject() : AlarmStore.getAlarm(id);
                if (alarm == null) {
                    return;
                }
                JsonUtil.set(alarm, "hour", hourOfDay);
                JsonUtil.set(alarm, "minutes", minute);
                // enabled is kept as an int, 1 or 0, matching the switch's check for == 1.
                JsonUtil.set(alarm, "enabled", 1);
                if (id == -1) {
                    JsonUtil.set(alarm, "ringtone", RingtonePickerActivity.APP_RINGTONE.toString());
                    // The id is set before addAlarm so the stored alarm carries its own "_id",
                    // which the row later reads for edits and removal.
                    long newId = AlarmStore.getNextAlarmId();
                    JsonUtil.set(alarm, "_id", newId);
                    AlarmStore.addAlarm(alarm);
                    // A new alarm has no planned instances yet, so save's instance cleanup is
                    // skipped and only rescheduling and reload remain.
                    AlarmInitReceiver.a(AlarmListActivity.this);
                    reload();
                }
                else {
                    save(id, alarm);
                }
            }
        }, hour, minutes, DateFormat.is24HourFormat(this)).show();
    }

    /**
     * The alarm's planned instances are dropped, so the next one follows the new settings.
     */
    private void save(long id, JSONObject alarm) {
        if (alarm == null) {
            // A null alarm means removal; this is the path taken by the remove button.
            AlarmStore.removeAlarm(id);
        }
        else {
            AlarmStore.setAlarm(id, alarm);
        }
        // Example: saving alarm 3 removes every instance whose alarm_id is 3, whatever the
        // instance's own _id, before AlarmInitReceiver.a runs.
        JSONArray instances = AlarmStore.getAlarmInstances(true);
        for (int i = 0; i < instances.length(); i++) {
            JSONObject instance = instances.optJSONObject(i);
            if (JsonUtil.getLong(instance, "alarm_id", -1L) == id) {
                AlarmStore.removeAlarmInstance(JsonUtil.getLong(instance, "_id", -1L));
            }
        }
        AlarmInitReceiver.a(this);
        reload();
    }

    private void reload() {
        // Rows are rebuilt from scratch out of AlarmStore, so after every change the list shows
        // what was stored.
        myAdapter.clear();
        JSONArray alarms = AlarmStore.getAlarms(true);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < alarms.length(); i++) {
            items.add(alarms.optJSONObject(i));
        }
        myAdapter.addAll(items);
    }

    private String formatTime(JSONObject alarm) {
        Calendar time = Calendar.getInstance();
        // Only hour and minute are set on today's calendar; only the time part is formatted.
        time.set(Calendar.HOUR_OF_DAY, JsonUtil.getInt(alarm, "hour"));
        time.set(Calendar.MINUTE, JsonUtil.getInt(alarm, "minutes"));
        return DateFormat.getTimeFormat(this).format(time.getTime());
    }

    /**
     * A missing ringtone is the system's default alarm sound.
     */
    private String getRingtoneTitle(JSONObject alarm) {
        String ringtone = JsonUtil.getString(alarm, "ringtone", null);
        // A stored string is parsed as a uri; without one, the system default alarm uri is used.
        Uri uri = ringtone == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(ringtone);
        if (RingtonePickerActivity.APP_RINGTONE.equals(uri)) {
            return getString(R.string.alarm_app_ringtone);
        }
        Ringtone tone = RingtoneManager.getRingtone(this, uri);
        // When no Ringtone can be made for the uri, its raw string is shown as the title.
        return tone == null ? uri.toString() : tone.getTitle(this);
    }

    private class AlarmAdapter extends ArrayAdapter<JSONObject> {

        AlarmAdapter() {
            super(AlarmListActivity.this, R.layout.alarm_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows may be recycled views, so every listener below is bound again for this row's
            // alarm.
            View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.alarm_list_item, parent, false);
            final JSONObject alarm = getItem(position);
            final long id = JsonUtil.getLong(alarm, "_id", -1L);

            TextView time = (TextView) view.findViewById(R.id.alarm_time);
            time.setText(formatTime(alarm));
            time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickTime(id, JsonUtil.getInt(alarm, "hour"), JsonUtil.getInt(alarm, "minutes"));
                }
            });

            Switch enabled = (Switch) view.findViewById(R.id.alarm_enabled);
            // The old listener is removed before setChecked; otherwise binding a recycled row
            // would fire the previous row's listener and save that alarm with this row's state.
            enabled.setOnCheckedChangeListener(null);
            enabled.setChecked(JsonUtil.getInt(alarm, "enabled") == 1);
            enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The row's JSON object is changed in place; save stores it, reschedules and
                    // reloads.
                    JsonUtil.set(alarm, "enabled", isChecked ? 1 : 0);
                    save(id, alarm);
                }
            });

            TextView ringtone = (TextView) view.findViewById(R.id.alarm_ringtone);
            ringtone.setText(getRingtoneTitle(alarm));
            ringtone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myRingtoneAlarmId = id;
                    Intent intent = new Intent(AlarmListActivity.this, RingtonePickerActivity.class);
                    String current = JsonUtil.getString(alarm, "ringtone", null);
                    if (current != null) {
                        // The current ringtone is passed so the picker can check its row; without
                        // a stored one, no row is checked.
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current));
                    }
                    startActivityForResult(intent, REQUEST_RINGTONE);
                }
            });

            view.findViewById(R.id.alarm_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing null sends save down its removal branch and drops the alarm's
                    // instances too.
                    save(id, null);
                }
            });
            return view;
        }
    }
}
