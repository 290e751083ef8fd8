package yo.host;

import rs.lib.Config;
import rs.lib.gl.GlRenderer;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;

/**
 * Prepares a renderer for the app screen: loads the UI atlas ("ui", the skins' art) and the
 * graphic assets atlas ("assets", weather icons). The caller takes the UI atlas through
 * getUiAtlas() and registers it; the assets atlas is registered here, in the skin registry of
 * the renderer's GL context, where TextureManager finds it. More loads may be added as children.
 * Both are taken in the art of the UI density, Config.dpiId.
 */
public class RendererInitTask extends CompositeTask {

    private final GlRenderer myRenderer;
    private TextureAtlasLoadTask myUiTask;
    private TextureAtlasLoadTask myAssetsTask;

    public RendererInitTask(GlRenderer renderer) {
        myRenderer = renderer;
        setName("RendererInitTask");
        myUiTask = new TextureAtlasLoadTask(renderer, "ui");
        myUiTask.dpiId = Config.dpiId;
        add(myUiTask);
        myAssetsTask = new TextureAtlasLoadTask(renderer, "assets");
        myAssetsTask.dpiId = Config.dpiId;
        add(myAssetsTask);
    }

    /**
     * The UI atlas once the task has finished with success, else null.
     */
    public TextureAtlas getUiAtlas() {
        return myUiTask == null ? null : myUiTask.getAtlas();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        if (myError != null || isCancelled()) {
            return;
        }
        TextureAtlas assets = myAssetsTask.getAtlas();
        myRenderer.getStage().getSkinRegistry().register(myRenderer.getGlContext(), assets);
    }

    /**
     * Lets go of the loaded atlases once the caller has taken them over; they stay alive.
     */
    public void release() {
        myUiTask = null;
        myAssetsTask = null;
    }
}
