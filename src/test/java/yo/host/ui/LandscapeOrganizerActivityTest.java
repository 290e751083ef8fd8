/*
 * Drives an edit of a saved landscape file from start to end. The organizer opens the editor for a
 * result, and the editor loads the file's photo and mask. The description is changed on the
 * properties screen, and saving rewrites the archive. Robolectric records started activities
 * instead of launching them, so the editor is built from the intent on the organizer's shadow, and
 * its result is handed back by hand. The organizer then finishes with the landscape selected and
 * marked modified. waitFor polls conditions while advancing the main looper and fails after ten
 * seconds.
 */
package yo.host.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import yo.app.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.TestLandscapes;
import yo.lib.skyeraser.ui.crop.ActionsFragment;
import yo.lib.skyeraser.ui.crop.PropertiesFragment;
import yo.lib.stage.landscape.LandscapeInfo;

// Robolectric: the organizer and the editor it opens are activities; the editor loads the photo
// from the .yla with BitmapFactory.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeOrganizerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void editEntryOpensSavedLandscapeInEditorAndSelectsItAfterSave() throws Exception {
        final String path = TestLandscapes.save(folder.newFile("photo.jpg"), "picture.organizer", "Beach");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class);
        intent.putExtra("extra_edit_enabled", true);
        // The current landscape is passed as a file URI, while the result later carries the bare
        // path.
        intent.putExtra("extra_current_landscape", "file://" + path);
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();

        // the saved landscape makes the landscape gallery reachable, and the current one editable
        assertEquals(View.VISIBLE, organizer.findViewById(R.id.landscape_gallery).getVisibility());
        ListView list = (ListView) organizer.findViewById(R.id.landscape_organizer_list);
        // With editing enabled the first list entry is the edit action; clicking it starts the
        // editor for a result, read back with getNextStartedActivityForResult.
        assertEquals("Edit Landscape", list.getAdapter().getItem(0).toString());
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult edit = shadowOf(organizer).getNextStartedActivityForResult();

        // the editor opens the .yla: its photo and mask load, the properties show its name, and
        // the save rewrites the file
        final SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, edit.intent).setup().get();
        // Fragments appear asynchronously, so each is waited for until it is resumed and has a
        // view.
        ActionsFragment.ActionsPreferenceFragment actions = waitForFragment(editor, ActionsFragment.ActionsPreferenceFragment.class);
        waitFor(new Condition() {
            public boolean done() {
                PhotoData data = editor.getPhotoData();
                return data.photoBitmap != null && data.maskBitmap != null;
            }
        });
        // A width of 64 confirms the photo was decoded from the archive.
        assertEquals(64, editor.getPhotoData().photoBitmap.getWidth());
        // Clicking the key_props preference opens the properties fragment.
        actions.onPreferenceTreeClick(actions.findPreference("key_props"));
        PropertiesFragment properties = waitForFragment(editor, PropertiesFragment.class);
        assertEquals("Beach", ((EditText) properties.getView().findViewById(R.id.landscape_name)).getText().toString());
        ((EditText) properties.getView().findViewById(R.id.description)).setText("At dawn");
        // Clicking the button saves, and the editor then finishes, which the next wait polls for.
        properties.getView().findViewById(R.id.button).performClick();
        waitFor(new Condition() {
            public boolean done() {
                return editor.isFinishing();
            }
        });

        ZipFile zip = new ZipFile(path);
        // Reading the description back from the landscape.ywlj entry shows the save wrote the new
        // text into the archive.
        assertEquals("At dawn", LandscapeInfo.loadJson(path, zip.getInputStream(zip.getEntry("landscape.ywlj"))).getDescription());
        // The photo entry is still in the rewritten archive and is not empty.
        assertTrue(zip.getEntry("photo.jpg").getSize() > 0);
        zip.close();

        // the editor's result selects the landscape
        shadowOf(organizer).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Receiving the editor's result makes the organizer finish with an OK result of its own.
        assertTrue(organizer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).getResultCode());
        Intent result = shadowOf(organizer).getResultIntent();
        assertEquals(path, result.getStringExtra("selectedLandscapeString"));
        assertTrue(result.getBooleanExtra("extra_landscape_modified", false));
    }

    /**
     * Returns the first fragment of the type that is resumed and has a view; found is an array so
     * the anonymous Condition can store the match.
     */
    private static <T extends Fragment> T waitForFragment(final SkyEraserActivity activity, final Class<T> type) throws InterruptedException {
        final Object[] found = new Object[1];
        waitFor(new Condition() {
            public boolean done() {
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (type.isInstance(f) && f.isResumed() && f.getView() != null) {
                        found[0] = f;
                        return true;
                    }
                }
                return false;
            }
        });
        return type.cast(found[0]);
    }

    private interface Condition {
        boolean done();
    }

    /**
     * Each round advances the main looper clock by 50 ms, running tasks that come due, then sleeps
     * 10 ms so background work can progress. Once the ten seconds pass the assert fails with
     * "timed out".
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
