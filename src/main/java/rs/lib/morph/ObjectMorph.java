package rs.lib.morph;

import rs.lib.display.DisplayObject;

/**
 * Moves a display object along the line from a start to an end position by a phase 0..1.
 */
public class ObjectMorph {
    private DisplayObject myDob;
    private float myStartX;
    private float myStartY;
    private float myEndX;
    private float myEndY;

    public ObjectMorph(DisplayObject dob) {
        myDob = dob;
        myStartX = myEndX = dob.getX();
        myStartY = myEndY = dob.getY();
    }

    public void setStart(float x, float y) {
        myStartX = x;
        myStartY = y;
    }

    public void setEnd(float x, float y) {
        myEndX = x;
        myEndY = y;
    }

    public void setPhase(float phase) {
        myDob.setX(myStartX + (myEndX - myStartX) * phase);
        myDob.setY(myStartY + (myEndY - myStartY) * phase);
    }
}
