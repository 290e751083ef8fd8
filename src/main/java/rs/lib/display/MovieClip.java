/*
 * Shows one frame of a fixed array at a time by swapping the inherited Image texture; gotoFrame
 * keeps the index and texture in step, and reset goes back to the first frame.
 */
package rs.lib.display;

/**
 * An image that shows one of its frames at a time.
 */
public class MovieClip extends Image {
    private final Frame[] myFrames;
    private int myFrameIndex = 0;

    public MovieClip(Frame[] frames) {
        // An empty frame array gives no texture, so the clip measures 0 by 0 until a texture is
        // set.
        super(frames.length == 0 ? null : frames[0].getTexture());
        myFrames = frames;
    }

    public int getFrameCount() {
        return myFrames.length;
    }

    public int getFrameIndex() {
        return myFrameIndex;
    }

    public void gotoFrame(int index) {
        if (index < 0 || index >= myFrames.length) {
            throw new IndexOutOfBoundsException("frame " + index + " of " + myFrames.length + ", clip=" + this);
        }
        myFrameIndex = index;
        setTexture(myFrames[index].getTexture());
    }

    /**
     * Back to the first frame.
     */
    public void reset() {
        if (myFrames.length != 0) gotoFrame(0);
    }
}
