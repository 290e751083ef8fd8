package rs.lib.controls;

/**
 * A control that always shows a skin; the Theme can skin all of them by this class.
 */
public class SkinnedControl extends Control {
    public SkinnedControl() {
    }
}
