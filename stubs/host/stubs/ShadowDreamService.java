// Stand-in for the dream host: under Robolectric no dream manager attaches a DreamService to a
// window, so getWindow() gives a window of the service's own, made on first use; the dream's
// setContentView and findViewById go to it.
package stubs;

import android.service.dreams.DreamService;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWindow;

@Implements(DreamService.class)
public class ShadowDreamService extends ShadowService {
    @RealObject
    private DreamService myService;
    private Window myWindow;

    @Implementation
    protected Window getWindow() {
        if (myWindow == null) {
            myWindow = ShadowWindow.create(myService);
        }
        return myWindow;
    }
}
