// Stand-in for AlarmKlaxon of the AOSP DeskClock alarm code, which no registry serves. Plays an
// alarm's ringtone on the alarm stream; one ringtone at a time.
package com.android.deskclock.alarms;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import rs.lib.Log2;

public class AlarmKlaxon {
    private static MediaPlayer myPlayer;

    /**
     * Starts the alarm's ringtone, or the default alarm sound when it has none or it cannot be
     * played. A ringtone still playing is stopped first.
     */
    public static void start(Context context, com.android.deskclock.provider.AlarmInstance alarm, boolean looping) {
        stop(context);
        Uri uri = alarm.ringtone;
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
        } catch (Exception e) {
            Log2.debug("alarm ringtone failed, uri=" + uri + ", " + e);
            try {
                player.reset();
                player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            } catch (Exception e2) {
                Log2.debug("default alarm sound failed, " + e2);
                player.release();
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
        }
        player.setLooping(looping);
        player.setVolume(alarm.volume, alarm.volume);
        try {
            player.prepare();
        } catch (Exception e) {
            Log2.debug("alarm ringtone prepare failed, " + e);
            player.release();
            return;
        }
        player.start();
        myPlayer = player;
    }

    /**
     * Stops the ringtone, if one is playing.
     */
    public static void stop(Context context) {
        if (myPlayer != null) {
            myPlayer.stop();
            myPlayer.release();
            myPlayer = null;
        }
    }
}
