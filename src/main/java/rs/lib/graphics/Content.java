package rs.lib.graphics;

import rs.lib.controls.Control;

/**
 * A control showing animated content, which plays only while setPlay(true).
 */
public class Content extends Control {
    protected boolean myIsPlay = false;

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) {
            return;
        }
        myIsPlay = value;
        doContentPlay(value);
    }

    protected void doContentPlay(boolean value) {
    }

    /**
     * True while the content is on a stage and it and all its parents are visible.
     */
    public boolean isContentVisible() {
        if (stage == null) {
            return false;
        }
        for (rs.lib.display.DisplayObject dob = this; dob != null; dob = dob.parent) {
            if (!dob.isVisible()) {
                return false;
            }
        }
        return true;
    }
}
