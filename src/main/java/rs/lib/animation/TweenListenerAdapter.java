package rs.lib.animation;

/**
 * A Tween.Listener that does nothing; override what you need.
 */
public class TweenListenerAdapter implements Tween.Listener {
    @Override
    public void onStart(Tween e) {
    }

    @Override
    public void onEnd(Tween e) {
    }

    @Override
    public void onCancel(Tween e) {
    }

    @Override
    public void onRepeat(Tween e) {
    }
}
