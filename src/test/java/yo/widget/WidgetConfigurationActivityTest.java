package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.ServerStandIn;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class WidgetConfigurationActivityTest {
    /**
     * Started for each test with Oxford as home.
     */
    private ServerStandIn myServer;

    @Before
    public void setUp() throws Exception {
        myServer = WidgetTestEnv.startServerWithHome();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the Oxford weather loads to finish, then stops the server.
        WidgetTestEnv.stopServer(myServer);
    }

    private static Intent configure(int widgetId) {
        // Only the widget id extra matters here, because buildActivity names the activity to
        // launch.
        return new Intent(RuntimeEnvironment.getApplication(), Activity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    @Test
    public void createWidgetStartsTheWidgetForTheChosenLocationAndAlpha() {
        // bindWidget binds the id without sending an update, so the widget has no controller until
        // the screen creates it.
        int id = WidgetTestEnv.bindWidget(MiniWidgetProvider.class, 40, 40);
        Activity activity = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, configure(id)).setup().get();
        RadioGroup locations = (RadioGroup) activity.findViewById(R.id.widget_locations_radio_group);
        // The first row is Home, with the home place's name in parentheses.
        assertEquals("Home (Oxford)", ((RadioButton) locations.getChildAt(0)).getText().toString());
        // The loop starts at 1 to skip the Home row, so Oxford is picked as a named place rather
        // than as Home.
        for (int i = 1; i < locations.getChildCount(); i++) {
            RadioButton row = (RadioButton) locations.getChildAt(i);
            if ("Oxford".equals(row.getText().toString())) row.setChecked(true);
        }
        ((SeekBar) activity.findViewById(R.id.background_alpha_seekBar)).setProgress(30);
        activity.findViewById(R.id.create_widget_button).performClick();

        // Creating the widget finishes the screen with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        WidgetState state = Host.getInstance().getAppSettings().getWidgetRegistry().getWidget(id);
        // The stored location is the Oxford id itself, not the home marker.
        assertEquals(WidgetTestEnv.OXFORD, state.locationId);
        assertEquals(0.3f, Host.getInstance().getAppSettings().getWidgetRegistry().getBackgroundAlpha(), 0.001f);
        // After creation the widget manager must hold a started controller for this id.
        assertTrue(Host.getInstance().getWidgetManager().getController(id).isStarted());
    }

    /**
     * An existing widget has no Create Widget button; its settings are applied when the screen stops.
     */
    @Test
    public void existingWidgetIsReconfiguredOnStop() {
        // addWidget also delivers APPWIDGET_UPDATE, so the widget is already set up and rendered
        // before it is reconfigured.
        int id = WidgetTestEnv.addWidget(InspectorWidgetProvider.class, 250, 110);
        // The false extra opens the screen for an existing widget.
        Intent intent = configure(id).putExtra("extra_new_widget", false);
        ActivityController<InspectorWidgetConfigurationActivity> controller = Robolectric.buildActivity(InspectorWidgetConfigurationActivity.class, intent).setup();
        Activity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.create_widget_button).getVisibility());
        Switch controls = (Switch) activity.findViewById(R.id.show_controls_switch);
        // Controls are shown by default, so the switch opens checked.
        assertTrue(controls.isChecked());
        controls.setChecked(false);
        // Pausing and stopping the screen is what applies the change.
        controller.pause().stop();
        assertFalse(Host.getInstance().getAppSettings().getWidgetRegistry().getWidget(id).getShowControls());
        // The rendered widget view hides its buttons as well.
        assertEquals(View.GONE, WidgetTestEnv.viewOf(id).findViewById(R.id.buttons_container).getVisibility());
    }

    /**
     * Reopened, a widget on another place keeps it; its Home row puts it back on Home.
     */
    @Test
    public void existingWidgetKeepsItsPlaceUntilHomeIsPicked() {
        int id = WidgetTestEnv.addWidget(InspectorWidgetProvider.class, 250, 110);
        WidgetRegistry registry = Host.getInstance().getAppSettings().getWidgetRegistry();
        // The widget's place is changed directly in the registry, as if chosen earlier.
        registry.getWidget(id).locationId = WidgetTestEnv.OXFORD;
        Intent intent = configure(id).putExtra("extra_new_widget", false);
        // Opening and stopping the screen without touching anything must leave Oxford in place.
        Robolectric.buildActivity(InspectorWidgetConfigurationActivity.class, intent).setup().pause().stop();
        assertEquals(WidgetTestEnv.OXFORD, registry.getWidget(id).locationId);

        ActivityController<InspectorWidgetConfigurationActivity> controller = Robolectric.buildActivity(InspectorWidgetConfigurationActivity.class, intent).setup();
        RadioGroup locations = (RadioGroup) controller.get().findViewById(R.id.widget_locations_radio_group);
        ((RadioButton) locations.getChildAt(0)).setChecked(true);
        controller.pause().stop();
        assertEquals(Location.ID_HOME, registry.getWidget(id).locationId);
    }

    /**
     * The update service starts the controllers that have not started yet.
     */
    @Test
    public void updateServiceStartsTheControllers() {
        WidgetHost host = Host.getInstance().getWidgetManager();
        int id = WidgetTestEnv.bindWidget(MiniWidgetProvider.class, 40, 40);
        // The controller is created for the bound id but not started.
        WidgetController controller = host.onWidgetCreated(RuntimeEnvironment.getApplication(), 1, id);
        assertFalse(controller.isStarted());
        // The service start uses flags 0 and start id 1.
        Robolectric.buildService(WidgetUpdateService.class).create().startCommand(0, 1);
        assertTrue(controller.isStarted());
    }
}
