package rs.lib.display;

/**
 * One frame of a clip: the texture shown while the frame is current.
 */
public class Frame {
    public String name;
    private final Texture myTexture;

    public Frame(String name, Texture texture) {
        this.name = name;
        myTexture = texture;
    }

    public Texture getTexture() {
        return myTexture;
    }
}
