package yo.lib.skyeraser.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a photo to an installed image editor.
 */
public class ExternalAppHelper {

    public static boolean isAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("image/*");
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens url in the editor; a null url or no editor does nothing.
     */
    public static void open(Context context, String url) {
        if (url == null) return;
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(Uri.parse(url), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("ExternalAppHelper", "open: %s", e);
        }
    }
}
