/*
 * Checks the current-weather provider preference. The first test sets a provider through the
 * preference listener and reads it back from the WeatherManager singleton; an empty value clears
 * it. The second test runs MainActivity against a ServerStandIn and listens on
 * WeatherManager.onNewTask for "current" load tasks. For each choice, it waits until a new load
 * finishes and the HUD's temperature text matches the model's weather. The listener and the
 * provider are reset in finally because WeatherManager outlives the test.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.app.AppTestEnv.getApp;
import static yo.app.AppTestEnv.startMain;
import static yo.app.AppTestEnv.startServerWithHome;
import static yo.app.AppTestEnv.waitFor;

import android.support.v7.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rs.lib.controls.Control;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.host.ShadowGLSurfaceView;
import rs.lib.task.NewTaskEvent;
import rs.lib.text.TextField;

import stubs.ServerStandIn;

import yo.app.AppController;
import yo.app.AppTestEnv.Condition;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class WeatherSettingsActivityTest {

    @Test
    public void chosenProviderIsUsedAndDefaultClearsIt() {
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        fragment.findPreference("current_provider").callChangeListener(WeatherRequest.PROVIDER_OWM);
        // When resolveCurrentProviderId is given null, it must return the provider just chosen.
        assertEquals(WeatherRequest.PROVIDER_OWM, WeatherManager.geti().resolveCurrentProviderId(null));

        fragment.findPreference("current_provider").callChangeListener("");
        // An empty value must clear the stored id to null, not store an empty string.
        assertNull(WeatherManager.geti().getCurrentProviderId());
    }

    /**
     * In the running app, METAR and then the default each reload the current weather from the
     * server with that provider, and the HUD shows it.
     */
    @Test
    @Config(shadows = {ShadowGLSurfaceView.class})
    public void providerChoiceReloadsTheWeatherTheHudShows() throws Exception {
        ServerStandIn server = startServerWithHome(true);
        ActivityController<MainActivity> main = startMain();
        final List<WeatherLoadTask> loads = new ArrayList<WeatherLoadTask>();
        EventListener onNewTask = new EventListener() {
            @Override
            public void onEvent(Event e) {
                WeatherLoadTask task = (WeatherLoadTask) ((NewTaskEvent) e).getTask();
                // Only current-weather loads are collected; other request ids, such as forecast,
                // are ignored.
                if ("current".equals(task.getRequest().requestId)) loads.add(task);
            }
        };
        WeatherManager.geti().onNewTask.add(onNewTask);
        try {
            final AppController app = getApp(main);
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get()
                    .getSupportFragmentManager().findFragmentById(android.R.id.content);
            // The info panel's second child is taken as the weather icon that holds the
            // "temperature" field.
            Control icon = (Control) ((Control) app.getRootController().stageView.getInfoPanel().getView()).getChildAt(1);
            final TextField temperature = (TextField) icon.getChildByName("temperature");
            // Both passes expect a URL containing provider=METAR. With this server and home
            // location, the empty default choice therefore also loads with METAR.
            for (String provider : new String[] {WeatherRequest.PROVIDER_METAR, ""}) {
                // The size is taken before the change, so the wait looks only at the load this
                // choice triggers, at index count.
                final int count = loads.size();
                fragment.findPreference("current_provider").callChangeListener(provider);
                waitFor(new Condition() {
                    public boolean done() {
                        return loads.size() > count && loads.get(count).isFinished();
                    }
                });
                WeatherLoadTask task = loads.get(count);
                assertNull(task.getError());
                assertTrue(task.getUrl(), task.getUrl().contains("provider=" + WeatherRequest.PROVIDER_METAR));
                // The HUD text can update after the task finishes, so a second wait compares the
                // model's formatted temperature with the field's text.
                waitFor(new Condition() {
                    public boolean done() {
                        return WeatherUtil.formatTemperature(app.getModel().getMomentModel().weather, false).equals(temperature.getText());
                    }
                });
            }
        } finally {
            WeatherManager.geti().onNewTask.remove(onNewTask);
            // Clears the chosen provider back to null, the state an empty choice leaves.
            WeatherManager.geti().setCurrentProviderId(null);
            main.pause().stop().destroy();
            server.stop();
        }
    }
}
