// Stand-in for the system wallpaper service: Robolectric 4.18.1's own WallpaperManager shadow
// cannot load on SDK 35 (it names android.app.wallpaper.WallpaperDescription, an SDK 36 class),
// which makes WallpaperManager itself fail to load. On this host no live wallpaper is set.
package stubs;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }
}
