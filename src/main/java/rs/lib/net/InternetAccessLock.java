/*
 * Holds a process-wide flag that blocks network loading, guarded by a private lock. It notifies
 * changeDispatcher only when the value actually changes, and dispatches outside the lock.
 */
package rs.lib.net;

import android.support.annotation.MainThread;

import rs.lib.event.ChangeNotifier;

@MainThread
public class InternetAccessLock {

    public static ChangeNotifier changeDispatcher = new ChangeNotifier();

    private static Object lock = new Object();
    private static boolean locked = false;

    public static void setLocked(boolean value){
        synchronized (lock) {
            if (locked == value) return;

            locked = value;
        }

        changeDispatcher.dispatch(null);
    }

    public static boolean isLocked(){
        synchronized (lock) {
            return locked;
        }
    }

}
