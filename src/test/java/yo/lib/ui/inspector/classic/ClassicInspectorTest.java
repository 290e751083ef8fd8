/*
 * Sets temperature, humidity and clouds on the moment model's weather, lays a ClassicInspector out
 * on a DisplayList, and checks its three text fields. The temperature and description fields must
 * match WeatherUtil's formatting of the same weather, and the details field must show the
 * humidity.
 */
package yo.lib.ui.inspector.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.display.DisplayList;
import rs.lib.text.TextField;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

@RunWith(RobolectricTestRunner.class)
public class ClassicInspectorTest {

	@Test
	public void showsTheValuesOfTheMomentsWeather() {
		if (Dispatcher.get() == null) Dispatcher.init(RuntimeEnvironment.getApplication());
		Config.init(RuntimeEnvironment.getApplication());
		Location location = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
		MomentModel momentModel = new MomentModel(location, "test");
		// Runs the work posted to the main looper by the model's construction before the weather
		// values are set.
		shadowOf(Looper.getMainLooper()).idle();
		// have = true marks the weather as present; the values below are then set directly on the
		// moment's weather.
		momentModel.weather.have = true;
		momentModel.weather.temperature.setValue(21);
		momentModel.weather.humidity.setValue(64);
		momentModel.weather.sky.clouds.setValue("partlyCloudy");

		DisplayList stage = new DisplayList(null);
		ClassicInspector inspector = new ClassicInspector(momentModel);
		stage.addChild(inspector);
		// validate lays out the inspector and fills its text fields.
		stage.validate();

		TextField temperature = (TextField) inspector.getChildByName("temperature");
		TextField description = (TextField) inspector.getChildByName("description");
		TextField details = (TextField) inspector.getChildByName("details");
		// Comparing against WeatherUtil's own output keeps the unit format out of the test; the
		// "21" check confirms that the set value is the one shown.
		assertEquals(WeatherUtil.formatTemperature(momentModel.weather, true), temperature.getText());
		assertTrue(temperature.getText().contains("21"));
		assertEquals(WeatherUtil.formatDescription(momentModel.weather), description.getText());
		// The failure message is the whole details text, so a mismatch shows what was rendered
		// instead.
		assertTrue(details.getText(), details.getText().contains(": 64%"));
	}
}
