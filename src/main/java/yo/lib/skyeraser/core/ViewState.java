/*
 * Mutable holder for a position, an int array and a dirty flag. getValues returns the array
 * itself, so callers share it.
 */
package yo.lib.skyeraser.core;

public class ViewState {
    private int position;
    private int[] values;
    private boolean dirty;

    public ViewState() {
    }

    public int[] getValues() {
        return values;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
