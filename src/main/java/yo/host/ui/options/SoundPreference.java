package yo.host.ui.options;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.SeekBar;

import yo.app.R;

/**
 * Sound volume setting, 0..100, shown as a slider. The settings screen reads and writes the value
 * with setVolume/getVolume; letting go of the slider plays a short beep at the chosen volume on the
 * music stream, the stream the sound settings screens give to the volume keys. release() frees
 * the beep's player once the screen is left.
 */
public class SoundPreference extends Preference {
    private int myVolume = 0;
    private ToneGenerator myToneGenerator;

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.sound_preference);
    }

    public void setVolume(int value) {
        myVolume = value;
        notifyChanged();
    }

    public int getVolume() {
        return myVolume;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar seekBar = (SeekBar) holder.findViewById(R.id.sound_volume);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(myVolume);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    myVolume = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                playSample();
            }
        });
    }

    private void playSample() {
        release();
        if (myVolume == 0) {
            return;
        }
        myToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, myVolume);
        myToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }

    public void release() {
        if (myToneGenerator != null) {
            myToneGenerator.release();
            myToneGenerator = null;
        }
    }
}
