/*
 * Picks the loader for a landscape string: a URL is parsed as is and a string starting with "/"
 * becomes a file Uri, both handled by LandscapeFileLoadTask; anything else, such as an id, goes to
 * LandscapeClassLoadTask.
 */
package yo.lib.stage.landscape;

import android.content.ContentResolver;
import android.net.Uri;

import rs.lib.util.UriUtils;

import yo.lib.stage.YoStage;

public class LandscapeLoadTaskFactory {

	public static LandscapeLoadTask build(YoStage stage, String landscapeString) {
        landscapeString.endsWith(".yla");
        boolean isLocal = landscapeString.startsWith("/");
        
		Uri uri = null;		
		
		if(UriUtils.isUrl(landscapeString)) {
			uri = Uri.parse(landscapeString);
		}
		else if(isLocal) {
			uri = Uri.parse(ContentResolver.SCHEME_FILE + "://" + landscapeString);
		}

		return uri != null ? new LandscapeFileLoadTask(stage, uri) : new LandscapeClassLoadTask(stage, landscapeString);
	}

}
