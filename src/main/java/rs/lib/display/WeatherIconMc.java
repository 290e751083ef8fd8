package rs.lib.display;

import rs.lib.geom.Rectangle;

/**
 * A strip of square weather icons side by side in one texture; frame i is the i-th square from
 * the left.
 */
public class WeatherIconMc {
    private Texture[] myFrames;

    public WeatherIconMc(Texture strip) {
        int side = strip.getHeight();
        int n = side == 0 ? 0 : strip.getWidth() / side;
        myFrames = new Texture[n];
        for (int i = 0; i < n; i++) {
            myFrames[i] = new Texture(strip, new Rectangle(i * side, 0, side, side));
        }
    }

    public Texture[] getIconFrame() {
        return myFrames;
    }

    public void dispose() {
        myFrames = null;
    }
}
