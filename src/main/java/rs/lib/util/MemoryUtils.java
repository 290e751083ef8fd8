/*
 * Android runtime checks: heap headroom, whether an intent resolves, whether a package or service
 * is present, and opening a URL.
 */
package rs.lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

import rs.lib.Dispatcher;

public class MemoryUtils {

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /** Bytes the heap can still grow by. */
    public static long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, and the rest of the max heap is still open: max 256 MB
        // with 100 MB total and 40 MB free leaves 196 MB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public static float getAvailableMemoryMb() {
        // Divides by 1048576, the bytes in one MiB.
        return getAvailableMemory() / 1048576f;
    }

    /** Whether some activity can handle the intent. */
    public static boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities in the default category, the ones startActivity
        // can pick for an implicit intent.
        List<?> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return canResolveIntent(context, intent);
    }

    public static boolean isIntentCallable(Context context, Intent intent) {
        return canResolveIntent(context, intent);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags of 0 ask for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPlayStoreAvailable(Context context) {
        return isPackageInstalled(context, PLAY_STORE_PACKAGE);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; newer Android versions list only the
        // caller's own services.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // Matches on the fully qualified class name alone, whatever the package that runs the
            // service.
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the url in a browser, from the app context. */
    public static void openUrl(String url) {
        Context context = Dispatcher.getInstance().getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because the activity is started from a context that need not be an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
