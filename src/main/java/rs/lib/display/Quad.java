package rs.lib.display;

/**
 * A solid rectangle of its own size. Each vertex may get its own colour, which makes a gradient;
 * vertices are numbered 0 top left, 1 top right, 2 bottom right, 3 bottom left.
 */
public class Quad extends DisplayObject {
    private float myWidth;
    private float myHeight;
    /**
     * 0xAARRGGBB per vertex; null while the quad is one colour (the tint, opaque).
     */
    private int[] myVertexColors;

    public Quad() {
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
        onResize.dispatch(null);
    }

    @Override
    public void setHeight(float value) {
        if (myHeight == value) return;
        myHeight = value;
        onResize.dispatch(null);
    }

    @Override
    public void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    /**
     * Sets a vertex colour as 0xAARRGGBB; the other vertices keep the tint until set.
     */
    public void setVertexColor24(int vertex, int argb) {
        if (myVertexColors == null) {
            int c = 0xff000000 | getColor();
            myVertexColors = new int[] {c, c, c, c};
        }
        myVertexColors[vertex] = argb;
    }

    /**
     * The colour of a vertex as 0xAARRGGBB.
     */
    public int getVertexColor(int vertex) {
        if (myVertexColors == null) return 0xff000000 | getColor();
        return myVertexColors[vertex];
    }
}
