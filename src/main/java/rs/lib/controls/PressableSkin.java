package rs.lib.controls;

/**
 * A skin that shows whether its control is pressed.
 */
public interface PressableSkin {
    void setPressed(boolean pressed);
}
