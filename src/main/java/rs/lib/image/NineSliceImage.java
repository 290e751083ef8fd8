/*
 * Builds a three-by-three slice grid from a NineSliceTexture's grid, keeping the border slices at
 * texture size while layoutSlices stretches the middle.
 */
package rs.lib.image;

import rs.lib.texture.NineSliceTexture;

/**
 * Stretches a NineSliceTexture: corners keep their size, edges stretch along their side, the
 * centre both ways.
 */
public class NineSliceImage extends ScalableImage {
    private final float myLeft;
    private final float myTop;
    private final float myRight;
    private final float myBottom;

    public NineSliceImage(NineSliceTexture texture) {
        super(texture.texture,
                new float[] {0, texture.grid.x, texture.grid.x + texture.grid.width, texture.texture.getWidth()},
                new float[] {0, texture.grid.y, texture.grid.y + texture.grid.height, texture.texture.getHeight()});
        // Corner slices 0, 2 and 6 fix the borders; grid x 8, width 11 on a 32-wide texture gives
        // left 8, right 13.
        myLeft = mySlices[0].getLocalWidth();
        myTop = mySlices[0].getLocalHeight();
        myRight = mySlices[2].getLocalWidth();
        myBottom = mySlices[6].getLocalHeight();
        layoutSlices();
    }

    @Override
    protected void layoutSlices() {
        float[] xs = {0, myLeft, myWidth - myRight};
        // When myWidth is below left plus right the middle width is negative, and placeSlice
        // scales that column to 0.
        float[] ws = {myLeft, myWidth - myLeft - myRight, myRight};
        float[] ys = {0, myTop, myHeight - myBottom};
        float[] hs = {myTop, myHeight - myTop - myBottom, myBottom};
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                placeSlice(mySlices[j * 3 + i], xs[i], ys[j], ws[i], hs[j]);
            }
        }
    }
}
