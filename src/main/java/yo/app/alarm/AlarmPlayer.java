package yo.app.alarm;

/**
 * Plays an alarm's sound until stop. looping and volume (0..1) are read by start.
 */
public abstract class AlarmPlayer {
    public boolean looping = true;
    public float volume = 1;

    public abstract void start();

    public abstract void stop();
}
