package yo.lib.skyeraser.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadPoster {
    private static Handler handler;

    /**
     * Runs r later on the main thread.
     */
    public static void post(Runnable r) {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }
}
