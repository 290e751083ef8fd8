package rs.lib.display;

/**
 * A container that can also show a texture of its own, drawn below its children. The tint and
 * colour transform of such a sprite go to that texture image.
 */
public class Sprite extends DisplayObjectContainer {
    private Image myImage;

    public Sprite() {
    }

    public Sprite(Texture texture) {
        myImage = new Image(texture);
        addChild(myImage);
    }

    @Override
    public void setColor(int value) {
        super.setColor(value);
        if (myImage != null) {
            myImage.setColor(value);
        }
    }

    @Override
    public void setColorLight(int value) {
        super.setColorLight(value);
        if (myImage != null) {
            myImage.setColorLight(value);
        }
    }

    @Override
    public float[] requestColorTransform() {
        if (myImage != null) {
            return myImage.requestColorTransform();
        }
        return super.requestColorTransform();
    }

    @Override
    public void applyColorTransform() {
        if (myImage != null) {
            myImage.applyColorTransform();
            return;
        }
        super.applyColorTransform();
    }
}
