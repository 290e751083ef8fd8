package rs.lib.image;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.Texture;
import rs.lib.geom.Rectangle;

/**
 * A texture cut into slices that stretch to any size while the edges keep theirs. Subclasses say
 * where to cut; the slices are child images placed by layoutSlices(), which subclass
 * constructors call once they are set up.
 */
public abstract class ScalableImage extends DisplayObjectContainer {
    protected float myWidth;
    protected float myHeight;
    protected Image[] mySlices;

    protected ScalableImage(Texture texture, float[] xCuts, float[] yCuts) {
        // xCuts/yCuts hold the slice edges inside the texture, e.g. {0, 8, 19, 32}. Cuts past
        // the texture edge are clamped, so an oversized grid gives empty slices.
        clampCuts(xCuts, texture.getWidth());
        clampCuts(yCuts, texture.getHeight());
        int nx = xCuts.length - 1;
        int ny = yCuts.length - 1;
        mySlices = new Image[nx * ny];
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                Rectangle r = new Rectangle(xCuts[i], yCuts[j], xCuts[i + 1] - xCuts[i], yCuts[j + 1] - yCuts[j]);
                Image slice = new Image(new Texture(texture, r));
                mySlices[j * nx + i] = slice;
                slice.setVisible(r.width > 0 && r.height > 0);
                addChild(slice);
            }
        }
        myWidth = texture.getWidth();
        myHeight = texture.getHeight();
    }

    private static void clampCuts(float[] cuts, float size) {
        for (int i = 0; i < cuts.length; i++) {
            float min = i == 0 ? 0 : cuts[i - 1];
            cuts[i] = Math.max(min, Math.min(size, cuts[i]));
        }
    }

    protected abstract void layoutSlices();

    /**
     * Moves and stretches a slice to the given local rectangle.
     */
    protected void placeSlice(Image slice, float dstX, float dstY, float dstWidth, float dstHeight) {
        slice.setX(dstX);
        slice.setY(dstY);
        float w = slice.getLocalWidth();
        float h = slice.getLocalHeight();
        slice.setScaleX(w == 0 ? 0 : Math.max(0, dstWidth) / w);
        slice.setScaleY(h == 0 ? 0 : Math.max(0, dstHeight) / h);
    }

    @Override
    public float getLocalWidth() {
        return myWidth;
    }

    @Override
    public float getLocalHeight() {
        return myHeight;
    }

    @Override
    public void setWidth(float value) {
        if (myWidth == value) return;
        myWidth = value;
        layoutSlices();
        onResize.dispatch(null);
    }

    @Override
    public void setHeight(float value) {
        if (myHeight == value) return;
        myHeight = value;
        layoutSlices();
        onResize.dispatch(null);
    }

    @Override
    public void setSize(float width, float height) {
        if (myWidth == width && myHeight == height) return;
        myWidth = width;
        myHeight = height;
        layoutSlices();
        onResize.dispatch(null);
    }

    /**
     * The height the bar is drawn at.
     */
    public float getBarHeight() {
        return myHeight;
    }

    @Override
    public void setColor(int value) {
        super.setColor(value);
        for (Image slice : mySlices) {
            slice.setColor(value);
        }
    }
}
