package yo.host.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import rs.lib.Dispatcher;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.DataEvent;
import rs.lib.geom.Point;

/**
 * Reads the accelerometer while active. The device tilt, relative to a rest position that slowly
 * follows the hand, gives the parallax rotation (each axis -1..1, onChange on every update while
 * parallax is on). A strong jolt gives onShake, a DataEvent carrying whether sound is enabled.
 */
public class ParallaxSource {
	/**
	 * Acceleration beyond this many g counts as a jolt; two jolts within SHAKE_WINDOW_MS make a
	 * shake, and shakes are at least SHAKE_PAUSE_MS apart.
	 */
	private static final float SHAKE_G = 2.2f;
	private static final long SHAKE_WINDOW_MS = 500;
	private static final long SHAKE_PAUSE_MS = 1000;
	/**
	 * Low-pass factors of the tilt and of the rest position.
	 */
	private static final float TILT_SMOOTHING = 0.2f;
	private static final float REST_SMOOTHING = 0.01f;

	public ChangeNotifier onShake = new ChangeNotifier();
	public ChangeNotifier onChange = new ChangeNotifier();

	private boolean myIsActive = false;
	private boolean myIsParallax = true;
	private boolean myIsSoundEnabled = true;
	private Point myRotation = new Point();
	private float myTiltX = Float.NaN;
	private float myTiltY;
	private float myRestX;
	private float myRestY;
	private long myLastJoltMs;
	private long myLastShakeMs;

	private SensorEventListener mySensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			onAcceleration(event.values[0], event.values[1], event.values[2], System.currentTimeMillis());
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public void setActive(boolean b) {
		if (myIsActive == b) return;
		myIsActive = b;
		SensorManager manager = (SensorManager) Dispatcher.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
		if (manager == null) return;
		if (b) {
			Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) manager.registerListener(mySensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		else {
			manager.unregisterListener(mySensorListener);
			myTiltX = Float.NaN;
		}
	}

	public void setSoundEnabled(boolean b) {
		myIsSoundEnabled = b;
	}

	/**
	 * Without parallax the rotation stays 0, 0.
	 */
	public void setParallax(boolean b) {
		if (myIsParallax == b) return;
		myIsParallax = b;
		myRotation.x = 0;
		myRotation.y = 0;
		onChange.dispatch(null);
	}

	public Point getRotation() {
		return myRotation;
	}

	private void onAcceleration(float ax, float ay, float az, long ms) {
		float g = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (g / SensorManager.GRAVITY_EARTH > SHAKE_G) {
			if (ms - myLastJoltMs < SHAKE_WINDOW_MS && ms - myLastShakeMs > SHAKE_PAUSE_MS) {
				myLastShakeMs = ms;
				onShake.dispatch(new DataEvent<Boolean>("shake", myIsSoundEnabled));
			}
			myLastJoltMs = ms;
			return;
		}
		if (g == 0) return;
		float tx = ax / g;
		float ty = ay / g;
		if (Float.isNaN(myTiltX)) {
			myTiltX = myRestX = tx;
			myTiltY = myRestY = ty;
		}
		myTiltX += (tx - myTiltX) * TILT_SMOOTHING;
		myTiltY += (ty - myTiltY) * TILT_SMOOTHING;
		myRestX += (myTiltX - myRestX) * REST_SMOOTHING;
		myRestY += (myTiltY - myRestY) * REST_SMOOTHING;
		if (!myIsParallax) return;
		myRotation.x = Math.max(-1, Math.min(1, myTiltX - myRestX));
		myRotation.y = Math.max(-1, Math.min(1, myTiltY - myRestY));
		onChange.dispatch(null);
	}
}
