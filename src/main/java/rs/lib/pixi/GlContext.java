package rs.lib.pixi;

import rs.lib.gl.GlRenderer;

/**
 * One GL context of a renderer. A new one is made each time the surface gets a new context, so
 * what was registered for the old one (atlases, skins) is not mixed up with the new.
 */
public class GlContext {
    private static int ourCounter = 0;

    public final GlRenderer renderer;
    public final int id;

    public GlContext(GlRenderer renderer) {
        this.renderer = renderer;
        synchronized (GlContext.class) {
            id = ++ourCounter;
        }
    }

    @Override
    public String toString() {
        return "GlContext " + id;
    }
}
