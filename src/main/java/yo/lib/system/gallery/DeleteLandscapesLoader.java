/*
 * Deletes landscape files and their thumbnails off the main thread through the Android loader
 * framework. setItems must be called before the load runs. onStartLoading forces a load each time
 * the loader starts, and the null result only signals completion.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.List;

import yo.lib.skyeraser.core.PhotoIO;

public class DeleteLandscapesLoader extends AsyncTaskLoader<Object> {
	private List<LandscapeGalleryItem> myItems;
	
	public DeleteLandscapesLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public Object loadInBackground() {
		PhotoIO photoIO = new PhotoIO(getContext());
		String cacheDirPath = photoIO.getCacheDirPath(3);
		for(LandscapeGalleryItem item: myItems) {
			File file = new File(item.getLandscapeInfo().getUrl());
			file.delete();
			// The thumbnail sits in a PhotoIO cache directory under the file's name plus
			// .thumbnail; the results of both deletes are ignored.
			new File(cacheDirPath, file.getName() + ".thumbnail").delete();
		}
		return null;
	}
	
	public void setItems(List<LandscapeGalleryItem> value) {
		myItems = value;
	}
}
