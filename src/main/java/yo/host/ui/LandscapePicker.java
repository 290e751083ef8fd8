/*
 * Launches the two picture sources used by the landscape organizer, the landscape gallery activity
 * and a system chooser over the device's image picker, and the owning activity's onActivityResult
 * receives each answer under the public requestCode, which callers set before every launch.
 * hasGallery builds a new PhotoIO on each call to check for landscape files.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.LocaleManager;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.system.gallery.LandscapeGallery;

public class LandscapePicker {

    /**
     * Stays 0 until a caller sets it before launching.
     */
    public int requestCode = 0;

    public void release() {

    }

    public interface PickerListener {
	}

    private PickerListener listener;
    private Activity activity;

	public boolean hasGallery() {
		return new PhotoIO(activity).hasLandscapeFiles();
	}

    public LandscapePicker(Activity activity) {
        this.activity = activity;
    }

	public void launchLandscapeGallery() {
		Intent intent = new Intent(activity, LandscapeGallery.class);
		activity.startActivityForResult(intent, requestCode);
	}

	public void launchPhotoPicker() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		List<Intent> initialIntents = new ArrayList<Intent>();
		Intent chooser = Intent.createChooser(intent, LocaleManager.translate("Photo source"));
		// The initial-intents list is empty, so the chooser offers only apps that handle
		// ACTION_PICK on external images.
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[initialIntents.size()]));
		activity.startActivityForResult(chooser, requestCode);
	}

    /**
     * The listener is only stored; passing null, as the organizer does on destroy, drops it.
     */
    public void setListener(PickerListener listener) {
        this.listener = listener;
    }
}
