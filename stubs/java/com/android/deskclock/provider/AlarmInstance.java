// Stand-in for AlarmInstance of the AOSP DeskClock alarm code (com.android.deskclock.provider), which
// no registry serves. One planned ring of an alarm, kept in the app's AlarmStore ("alarm_instances")
// instead of DeskClock's content provider.
package com.android.deskclock.provider;

import android.content.ContentResolver;
import android.net.Uri;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.host.storage.AlarmStore;

public class AlarmInstance {
    /** instance id, the "_id" of the trigger intent */
    public long id;
    /** ringtone; null means the system's default alarm sound */
    public Uri ringtone;
    /** volume, 0..1 */
    public float volume;

    /**
     * The instance stored under id, or null when there is none. The resolver is unused, since the
     * instances live in AlarmStore.
     */
    public static AlarmInstance getInstance(ContentResolver resolver, long id) {
        JSONObject json = AlarmStore.getAlarmInstance(id);
        if (json == null) {
            return null;
        }
        AlarmInstance instance = new AlarmInstance();
        instance.id = id;
        String ringtone = JsonUtil.getString(json, "ringtone", null);
        instance.ringtone = ringtone == null ? null : Uri.parse(ringtone);
        instance.volume = JsonUtil.getFloat(json, "volume", 1f);
        return instance;
    }
}
