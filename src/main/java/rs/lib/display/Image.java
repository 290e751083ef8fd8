package rs.lib.display;

/**
 * Draws a texture at its pixel size; setWidth/setHeight scale it. Vertices are numbered 0 top
 * left, 1 top right, 2 bottom right, 3 bottom left.
 */
public class Image extends DisplayObject {
    /**
     * Texture filtering for the backend: 0 nearest, 1 linear.
     */
    public int filtering = 0;
    /**
     * When true, setWidth and setHeight scale both axes alike.
     */
    public boolean keepAspectRatio = false;

    private Texture myTexture;
    private float[][] myVertexColorTransforms;

    public Image(Texture texture) {
        myTexture = texture;
    }

    public Texture getTexture() {
        return myTexture;
    }

    public void setTexture(Texture value) {
        myTexture = value;
    }

    @Override
    public float getLocalWidth() {
        return myTexture == null ? 0 : myTexture.getWidth();
    }

    @Override
    public float getLocalHeight() {
        return myTexture == null ? 0 : myTexture.getHeight();
    }

    @Override
    public void setWidth(float value) {
        super.setWidth(value);
        if (keepAspectRatio) setScaleY(getScaleX());
    }

    @Override
    public void setHeight(float value) {
        super.setHeight(value);
        if (keepAspectRatio) setScaleX(getScaleY());
    }

    /**
     * Sets the 4x5 colour matrix applied at one vertex; the values are copied.
     */
    public void setVertexColorTransform(int vertex, float[] values) {
        if (myVertexColorTransforms == null) {
            myVertexColorTransforms = new float[4][];
        }
        float[] v = myVertexColorTransforms[vertex];
        if (v == null) {
            v = new float[values.length];
            myVertexColorTransforms[vertex] = v;
        }
        System.arraycopy(values, 0, v, 0, values.length);
    }

    /**
     * The colour matrix set for a vertex, or null.
     */
    public float[] getVertexColorTransform(int vertex) {
        return myVertexColorTransforms == null ? null : myVertexColorTransforms[vertex];
    }
}
