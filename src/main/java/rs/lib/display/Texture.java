package rs.lib.display;

import android.graphics.Bitmap;

import rs.lib.bitmap.PixelBuffer;
import rs.lib.geom.Rectangle;
import rs.lib.texture.BaseTextureLoadTask;

/**
 * Pixels for drawing. A root texture owns its pixels (a Bitmap or a PixelBuffer); a sub-texture
 * is a rectangle of a root texture, e.g. one region of an atlas sheet. The render backend takes
 * the pixels from getBase().
 */
public class Texture {
    /**
     * The dpi variant the pixels were made for, -1 when unknown.
     */
    public int dpiId = -1;
    public String name;
    /**
     * Creates the task that (re)loads this texture's pixels.
     */
    public BaseTextureLoadTask.Builder loadTaskBuilder;

    private Texture myBase;
    private Rectangle myFrame;
    private Bitmap myBitmap;
    private PixelBuffer myPixelBuffer;
    private int myWidth;
    private int myHeight;
    private boolean myIsDisposed = false;

    public Texture() {
    }

    public Texture(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    /**
     * A sub-texture: the given rectangle of the base texture's pixels.
     */
    public Texture(Texture base, Rectangle frame) {
        myBase = base.getBase();
        Rectangle parentFrame = base.myFrame;
        if (parentFrame != null) {
            frame = new Rectangle(parentFrame.x + frame.x, parentFrame.y + frame.y, frame.width, frame.height);
        }
        myFrame = frame;
        dpiId = base.dpiId;
    }

    /**
     * The texture that owns the pixels: this one, or the sheet a sub-texture cuts from.
     */
    public Texture getBase() {
        return myBase != null ? myBase : this;
    }

    /**
     * The rectangle within the base texture, or null for a whole root texture.
     */
    public Rectangle getFrame() {
        return myFrame;
    }

    public int getWidth() {
        if (myFrame != null) return (int) myFrame.width;
        return myWidth;
    }

    public int getHeight() {
        if (myFrame != null) return (int) myFrame.height;
        return myHeight;
    }

    public Bitmap getBitmap() {
        return getBase().myBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        myBitmap = bitmap;
        myPixelBuffer = null;
        myWidth = bitmap == null ? 0 : bitmap.getWidth();
        myHeight = bitmap == null ? 0 : bitmap.getHeight();
    }

    public PixelBuffer getPixelBuffer() {
        return getBase().myPixelBuffer;
    }

    public void setPixelBuffer(PixelBuffer buffer) {
        myPixelBuffer = buffer;
        myBitmap = null;
        myWidth = buffer == null ? 0 : buffer.width;
        myHeight = buffer == null ? 0 : buffer.height;
    }

    public boolean isDisposed() {
        return getBase().myIsDisposed;
    }

    /**
     * Frees a root texture's pixels; a sub-texture leaves its base alone.
     */
    public void dispose() {
        if (myBase != null) return;
        myIsDisposed = true;
        if (myBitmap != null) {
            myBitmap.recycle();
            myBitmap = null;
        }
        myPixelBuffer = null;
    }

    @Override
    public String toString() {
        return "Texture " + (name != null ? name : "") + " " + getWidth() + "x" + getHeight();
    }
}
