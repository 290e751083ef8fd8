package yo.lib.skyeraser.ui.hint;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Draws attention to a view by pulsing it, or fades a splash view away.
 */
public class SplashHelper {
    private static final long PULSE_MS = 600;

    private final View view;
    private final boolean delayed;
    private ObjectAnimator animator;

    public SplashHelper(View view) {
        this(view, false);
    }

    /**
     * A delayed pulse starts half a beat later, so two hinted views take turns.
     */
    public SplashHelper(View view, boolean delayed) {
        this.view = view;
        this.delayed = delayed;
    }

    public void start() {
        animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.4f);
        animator.setDuration(PULSE_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        if (delayed) animator.setStartDelay(PULSE_MS / 2);
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        view.setAlpha(1f);
    }

    /**
     * Fades splash out, then removes it from the layout.
     */
    public static void hide(final View splash) {
        if (splash == null || splash.getVisibility() != View.VISIBLE) return;
        splash.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                splash.setVisibility(View.GONE);
            }
        });
    }
}
