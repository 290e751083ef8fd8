/*
 * Builds a YoStage over a New York moment model with debug weather. One test checks that replacing
 * the default sky landscape with a photo landscape from a hand-built .yla moves the one ClassicSky
 * over and disposes of the old land. The other checks that the sky's top colour and its cumulus
 * count follow sun elevation and cloud cover. setUp runs the texture load task to completion
 * before init and setBounds. Each weather change is made on the debug weather, applied there, and
 * then pushed through MomentModel.apply.
 */
package yo.lib.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.display.DisplayObject;
import rs.lib.gl.GlRenderer;
import rs.lib.task.Task2;
import rs.lib.thread.GLThreadController;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.SkyLandscape;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.lib.stage.sky.ClassicSky;

// Robolectric: textures decode through BitmapFactory and tasks finish on the main looper.
@RunWith(RobolectricTestRunner.class)
public class YoStageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by setUp and both tests; the tests change its sun elevation and weather and then
	 * re-apply it.
	 */
	private MomentModel myMomentModel;
	private YoStage myStage;

	@Before
	public void setUp() throws Exception {
		// Initialises the Dispatcher only when none exists; Config is initialised on every setUp.
		if (Dispatcher.get() == null) Dispatcher.init(RuntimeEnvironment.getApplication());
		Config.init(RuntimeEnvironment.getApplication());
		Location location = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
		location.setLocationId(LocationConstants.ID_NEW_YORK);
		myMomentModel = new MomentModel(location, "test");
		// The moment's weather is derived from the location's on each apply; the debug weather
		// overrides what it has, so the weather is given there.
		Weather weather = myMomentModel.weatherController.getDebugWeather();
		weather.have = true;
		weather.sky.clouds.setValue("partlyCloudy");
		// The debug weather is applied before the moment model, so the model's apply sees the new
		// cloud value.
		weather.apply();
		myMomentModel.apply();
		// Runs the work posted to the main looper by the applies before the stage is built.
		shadowOf(Looper.getMainLooper()).idle();

		GlRenderer renderer = new GlRenderer(new GLThreadController(new GLSurfaceView(RuntimeEnvironment.getApplication())), "test");
		myStage = new YoStage(myMomentModel, renderer, null);
		// The stage's textures are fully loaded before init; run fails the setup if they are not
		// done within its deadline.
		run(myStage.getTextures().requestLoadTask());
		myStage.init();
		myStage.setBounds(0, 0, 800, 600);
	}

	/**
	 * Starts the task and polls for up to 10 seconds, idling the main looper on each pass so
	 * callbacks posted there can run.
	 */
	private static void run(Task2 task) throws InterruptedException {
		task.start();
		long end = System.currentTimeMillis() + 10000;
		while (!task.isFinished() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The failure message includes the task's string form, to show which task did not finish.
		assertTrue("task not finished: " + task, task.isFinished());
	}

	/**
	 * Writes a .yla zip with three entries: landscape.ywlj holding the JSON description, a 64x48
	 * JPEG photo, and a PNG mask of the same size with every pixel transparent. The JSON width and
	 * height match the images.
	 */
	private File makeYla() throws Exception {
		File file = folder.newFile("test.yla");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		JSONObject json = new JSONObject();
		json.put("id", "picture.test");
		json.put("type", "picture");
		json.put("name", "Test");
		json.put("width", 64);
		json.put("height", 48);
		// 24 is half of the 48-pixel height.
		json.put("horizonLevel", 24);
		zip.putNextEntry(new ZipEntry("landscape.ywlj"));
		zip.write(json.toString().getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("photo.jpg"));
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, zip);
		zip.putNextEntry(new ZipEntry("mask.png"));
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
		// Each putNextEntry closes the entry before it, so only the last entry needs an explicit
		// closeEntry.
		zip.closeEntry();
		zip.close();
		return file;
	}

	@Test
	public void loadsSkyThenPhotoLandscapeFromYla() throws Exception {
		// With both arguments null, the stage selects its default sky landscape, as the next
		// assertion checks.
		myStage.selectLandscape(null, null);
		assertTrue(myStage.getLandscape() instanceof SkyLandscape);
		// the first layout does not build the parts (sky, land) a second time
		myStage.getLandscape().validate();
		// Index 1 is the land part; its display object is kept so the test can check that it is
		// disposed after the switch.
		assertEquals(2, myStage.getLandscape().getRootPart().myChildren.size());
		ClassicSky sky = myStage.getClassicSky();
		// The ClassicSky's grandparent is the landscape, so this identity shows which landscape
		// currently holds the sky.
		assertSame(myStage.getLandscape(), sky.parent.parent);
		DisplayObject skyLand = myStage.getLandscape().getRootPart().myChildren.get(1).getDob();

		YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(myStage, makeYla().getAbsolutePath());
		// Loads in preview mode, which the landscapePreview assertion below checks.
		task.preview = true;
		run(task);

		assertNull(myStage.getLandscapeLoadError());
		assertTrue(myStage.getLandscape() instanceof PhotoLandscape);
		assertTrue(myStage.landscapePreview);
		// 64 is the photo width written by makeYla.
		assertEquals(64, myStage.getLandscape().getLand().getWidth());
		// the one sky display moved to the new landscape, and the old land layer was released
		assertSame(myStage.getLandscape(), sky.parent.parent);
		assertTrue(skyLand.isDisposed());
	}

	@Test
	public void skyColoursFollowSunElevationAndClouds() {
		myStage.selectLandscape(null, null);
		// Reads the sky's top vertex colour with the sun 30 degrees above the horizon, then 20
		// degrees below it.
		int day = topColor(30);
		int night = topColor(-20);
		assertNotEquals(day, night);
		// 4 cumulus clouds come from the "partlyCloudy" value set in setUp.
		assertEquals(4, myStage.getClassicSky().cloudsBox.cumulusClouds.getCount());

		myMomentModel.astro.debugSunElevation = 30;
		myMomentModel.astro.invalidate();
		Weather weather = myMomentModel.weatherController.getDebugWeather();
		weather.sky.clouds.setValue("overcast");
		weather.apply();
		myMomentModel.apply();
		assertNotEquals(day, myStage.getClassicSky().getBackground().getVertexColor(0));
		// With "overcast", no cumulus clouds remain.
		assertEquals(0, myStage.getClassicSky().cloudsBox.cumulusClouds.getCount());
	}

	/**
	 * Sets the debug sun elevation and invalidates the astro data so it is recomputed on apply. It
	 * then reads vertex 0 of the sky background.
	 */
	private int topColor(float elevation) {
		myMomentModel.astro.debugSunElevation = elevation;
		myMomentModel.astro.invalidate();
		myMomentModel.apply();
		return myStage.getClassicSky().getBackground().getVertexColor(0);
	}
}
