package yo.app.alarm;

import android.media.AudioManager;
import android.media.ToneGenerator;

import rs.lib.sound.SoundManager;

/**
 * The app's own alarm ringtone (RingtonePickerActivity.APP_RINGTONE), a generated alarm tone on the
 * alarm stream. It does not follow the sound manager's volume, which is the landscape sound
 * setting, so a muted landscape never silences the alarm.
 */
public class AlarmRinger extends AlarmPlayer {
    /** played once when not looping */
    private static final int ONCE_MS = 4000;

    private ToneGenerator myTone;

    /**
     * The sound manager has no sound to play for the alarm, so the tone is generated here.
     */
    public AlarmRinger(SoundManager soundManager) {
    }

    @Override
    public void start() {
        stop();
        myTone = new ToneGenerator(AudioManager.STREAM_ALARM, Math.round(volume * ToneGenerator.MAX_VOLUME));
        myTone.startTone(ToneGenerator.TONE_CDMA_HIGH_L, looping ? -1 : ONCE_MS);
    }

    @Override
    public void stop() {
        if (myTone != null) {
            myTone.stopTone();
            myTone.release();
            myTone = null;
        }
    }
}
