/*
 * Turns a ThreeSliceTexture into cut lines for ScalableImage and places its three slices at the
 * current size: along the orientation the caps keep their length and the middle slice takes the
 * rest, while across it each slice spans the whole size.
 */
package rs.lib.image;

import rs.lib.texture.ThreeSliceTexture;

/**
 * Stretches a ThreeSliceTexture along its orientation; the caps keep their size and the other
 * axis scales as a whole.
 */
public class ThreeSliceImage extends ScalableImage {
    private final boolean myIsHorizontal;
    private final float myStartCap;
    private final float myEndCap;

    public ThreeSliceImage(ThreeSliceTexture texture) {
        // Only the stretching axis gets the cuts 0, start, start + size and full length; the other
        // axis keeps just its two edges, giving one row or column of three slices.
        super(texture.texture,
                texture.orientation == ThreeSliceTexture.HORIZONTAL
                        ? new float[] {0, texture.start, texture.start + texture.size, texture.texture.getWidth()}
                        : new float[] {0, texture.texture.getWidth()},
                texture.orientation == ThreeSliceTexture.HORIZONTAL
                        ? new float[] {0, texture.texture.getHeight()}
                        : new float[] {0, texture.start, texture.start + texture.size, texture.texture.getHeight()});
        myIsHorizontal = texture.orientation == ThreeSliceTexture.HORIZONTAL;
        // The cap lengths are read from the first and last slices as built, along the stretching
        // axis.
        myStartCap = myIsHorizontal ? mySlices[0].getLocalWidth() : mySlices[0].getLocalHeight();
        myEndCap = myIsHorizontal ? mySlices[2].getLocalWidth() : mySlices[2].getLocalHeight();
        // Runs once the orientation and caps are known, since layoutSlices reads all three fields.
        layoutSlices();
    }

    @Override
    protected void layoutSlices() {
        if (myIsHorizontal) {
            placeSlice(mySlices[0], 0, 0, myStartCap, myHeight);
            // With myWidth 200 and caps of 10 each, the middle slice starts at 10 and is 180 wide,
            // and the end cap starts at 190.
            placeSlice(mySlices[1], myStartCap, 0, myWidth - myStartCap - myEndCap, myHeight);
            placeSlice(mySlices[2], myWidth - myEndCap, 0, myEndCap, myHeight);
        } else {
            placeSlice(mySlices[0], 0, 0, myWidth, myStartCap);
            placeSlice(mySlices[1], 0, myStartCap, myWidth, myHeight - myStartCap - myEndCap);
            placeSlice(mySlices[2], 0, myHeight - myEndCap, myWidth, myEndCap);
        }
    }
}
