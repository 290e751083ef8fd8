package rs.lib.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import rs.lib.display.DisplayList;
import rs.lib.gl.view.GlView;

/**
 * A wallpaper drawn with GL. Each engine draws through a GLSurfaceView that renders into the
 * engine's surface instead of a window of its own.
 */
public abstract class GlWallpaperBase extends WallpaperService {

    public class GlEngine extends Engine implements GlView {
        /**
         * The renderer given to setRenderer.
         */
        public GlRenderer renderer;
        private EngineSurfaceView myView;

        /**
         * A GLSurfaceView drawing into the engine's surface.
         */
        private class EngineSurfaceView extends GLSurfaceView {

            EngineSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            void destroy() {
                super.onDetachedFromWindow();
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            myView = new EngineSurfaceView(GlWallpaperBase.this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            myView.destroy();
        }

        /**
         * The GL thread pauses while the wallpaper is hidden; onPause/onResume follow it.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (renderer == null) return;
            if (visible) {
                myView.onResume();
                onResume();
            } else {
                myView.onPause();
                onPause();
            }
        }

        public void onPause() {
        }

        public void onResume() {
        }

        public void setEGLContextClientVersion(int version) {
            myView.setEGLContextClientVersion(version);
        }

        public void setRenderer(GlRenderer value) {
            renderer = value;
            myView.setRenderer(value);
        }

        /**
         * GLSurfaceView.RENDERMODE_WHEN_DIRTY (0) or RENDERMODE_CONTINUOUSLY (1).
         */
        public void setRenderMode(int mode) {
            myView.setRenderMode(mode);
        }

        public void setDebugFlags(int flags) {
            myView.setDebugFlags(flags);
        }

        @Override
        public void requestRender() {
            myView.requestRender();
        }

        @Override
        public void queueEvent(Runnable r) {
            myView.queueEvent(r);
        }

        /**
         * The renderer's stage, null before setRenderer.
         */
        public DisplayList getStage() {
            return renderer == null ? null : renderer.getStage();
        }
    }
}
