// Stand-in for the wallpaper host: under Robolectric no wallpaper manager attaches an engine (the
// engine's link to the system stays null), so the engine answers isPreview() itself: it runs as
// the home-screen wallpaper, not in the picker's preview.
package stubs;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

    @Implementation
    protected boolean isPreview() {
        return false;
    }
}
