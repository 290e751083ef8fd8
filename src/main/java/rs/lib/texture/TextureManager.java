package rs.lib.texture;

import rs.lib.display.DisplayList;
import rs.lib.display.Texture;
import rs.lib.gl.GlRenderer;

/**
 * Finds textures by name in the atlases registered for the current thread's GL context: first
 * the atlas registry, then the skin registry.
 */
public class TextureManager {

    /**
     * Returns null when no registered atlas has a region of that name.
     */
    public Texture getTexture(String name) {
        GlRenderer renderer = GlRenderer.getInstance();
        if (renderer == null || renderer.getGlContext() == null) return null;
        DisplayList stage = renderer.getStage();
        Object[] atlases = {
                stage.getAtlasRegistry().get(renderer.getGlContext()),
                stage.getSkinRegistry().get(renderer.getGlContext())};
        for (Object atlas : atlases) {
            if (atlas instanceof TextureAtlas) {
                Texture texture = ((TextureAtlas) atlas).getTexture(name);
                if (texture != null) return texture;
            }
        }
        return null;
    }
}
