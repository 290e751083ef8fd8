/*
 * Holds the app-wide context, a handler on the main looper and the main thread controller, which
 * several fields and getters expose under other names. The constructor registers an observer on
 * the system 12/24-hour setting. When that setting changes, the observer clears the cached
 * TimeFormats so that getTimeFormats() reads them again, and then fires onTimeFormatChange. Each
 * static getter returns whatever the last init call stored.
 */
package rs.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.analytics.Tracker;

import rs.lib.event.ChangeNotifier;
import rs.lib.thread.LifetimeFactory;
import rs.lib.thread.ThreadController;
import rs.lib.time.DateUtils;
import rs.lib.time.TimeFormats;

/**
 * The app-wide singleton of the main thread. init(Context) creates it, on the main thread;
 * until then getInstance() returns null. Every thread field holds the one main controller.
 */
public class Dispatcher
{
    /**
     * Analytics events. There is no analytics service here, so events are only logged.
     */
    public static class Analytics
    {
        public void logEvent(String name, Bundle params)
        {
            // With Log2.debug off, events are dropped without any output.
            if (Log2.debug)
            {
                Log2.log("analytics event: " + name + ", params=" + params);
            }
        }
    }

    /**
     * Set by init; each call builds and stores a new instance.
     */
    private static Dispatcher ourInstance;

    public final ThreadController mainThreadController;
    /**
     * mainThread, thread, threadController and queue are the same object as mainThreadController.
     */
    public final ThreadController mainThread;
    public final ThreadController thread;
    public final ThreadController threadController;
    public final ThreadController queue;
    public final Handler handler;

    /**
     * Fires on the main thread when the user switches between 12- and 24-hour time.
     */
    public final ChangeNotifier onTimeFormatChange = new ChangeNotifier();
    /**
     * The same notifier under a second name, so a listener added through either field gets the
     * same dispatches.
     */
    public final ChangeNotifier timeFormatChange = onTimeFormatChange;

    public final Analytics analytics = new Analytics();
    /**
     * The same Analytics object as analytics.
     */
    public final Analytics firebaseAnalytics = analytics;
    public final Tracker tracker = new Tracker();

    private final Context myContext;
    private TimeFormats myTimeFormats;

    private ContentObserver myTimeFormatObserver;

    private Dispatcher(Context context)
    {
        myContext = context;
        mainThreadController = LifetimeFactory.getMain();
        mainThread = mainThreadController;
        thread = mainThreadController;
        threadController = mainThreadController;
        queue = mainThreadController;
        // Built on the main looper, so the observer below runs onChange on the main thread,
        // whatever thread runs the constructor.
        handler = new Handler(Looper.getMainLooper());

        myTimeFormatObserver = new ContentObserver(handler)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                // The cache is cleared before dispatch, so a listener that calls getTimeFormats()
                // during the event reads the new setting.
                myTimeFormats = null;
                onTimeFormatChange.dispatch(null);
            }
        };
        // With notifyForDescendants false, only changes to this exact setting URI reach the
        // observer.
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.TIME_12_24), false, myTimeFormatObserver);
    }

    public static void init(Context context)
    {
        ourInstance = new Dispatcher(context);
    }

    public static Dispatcher getInstance()
    {
        return ourInstance;
    }

    /**
     * get, geti and getAppContext are further names for getInstance and return the same field.
     */
    public static Dispatcher get()
    {
        return ourInstance;
    }

    public static Dispatcher geti()
    {
        return ourInstance;
    }

    public static Dispatcher getAppContext()
    {
        return ourInstance;
    }

    public Context getContext()
    {
        return myContext;
    }

    public AssetManager getAssets()
    {
        return myContext.getAssets();
    }

    public Handler getHandler()
    {
        return handler;
    }

    public Handler getMainHandler()
    {
        return handler;
    }

    public boolean isConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the app counts as offline.
        if (cm == null)
        {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo() gives null when no network is active, which also yields false.
        return info != null && info.isConnected();
    }

    public boolean isOnline()
    {
        return isConnected();
    }

    /**
     * The user's time format; read again after each onTimeFormatChange.
     */
    public TimeFormats getTimeFormats()
    {
        // Read lazily on first use and again after the observer has reset the field to null.
        if (myTimeFormats == null)
        {
            myTimeFormats = DateUtils.getTimeFormat(myContext);
        }
        return myTimeFormats;
    }

    public TimeFormats getTimeFormat()
    {
        return getTimeFormats();
    }

    public TimeFormats timeFormats()
    {
        return getTimeFormats();
    }

    /**
     * In pixels; 0 when the system does not tell.
     */
    public int getStatusBarHeight()
    {
        Resources res = myContext.getResources();
        // getIdentifier returns 0 when the system has no such dimension, so the result falls back
        // to 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
