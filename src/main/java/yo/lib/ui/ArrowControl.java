package yo.lib.ui;

import rs.lib.controls.Control;
import rs.lib.display.Image;

/**
 * An arrow image turned about its centre. Direction 0 points the image as drawn; the angle is in
 * radians, clockwise.
 */
public class ArrowControl extends Control {
	private Image myImage;
	private float myDirection = 0;

	public ArrowControl(Image image) {
		myImage = image;
		addChild(image);
		setSizeInternal(image.getWidth(), image.getHeight(), true);
	}

	public Image getImage() {
		return myImage;
	}

	public float getDirection() {
		return myDirection;
	}

	public void setDirection(float value) {
		myDirection = value;
		myImage.setPivotX(myImage.getLocalWidth() / 2);
		myImage.setPivotY(myImage.getLocalHeight() / 2);
		myImage.setX(actualWidth / 2);
		myImage.setY(actualHeight / 2);
		myImage.setRotation(value);
	}
}
