/*
 * Holds one SoundPool built for game sound effects, together with the assets folder and a master
 * volume; dispose releases the pool and drops both the pool and the context.
 */
package rs.lib.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * The app's sound effects: one SoundPool for the sounds under an assets folder, played at a
 * master volume (0..1).
 */
public class SoundManager {
    /**
     * At most this many sounds play from the pool at the same time.
     */
    private static final int MAX_STREAMS = 8;

    private Context myContext;
    private String myAssetsPath;
    private SoundPool mySoundPool;
    private float myVolume = 1;

    public SoundManager(Context context, String assetsPath) {
        myContext = context;
        myAssetsPath = assetsPath;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mySoundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attributes).build();
    }

    public void setVolume(float value) {
        // Stored as given, without clamping to 0..1.
        myVolume = value;
    }

    public void dispose() {
        mySoundPool.release();
        mySoundPool = null;
        myContext = null;
    }
}
