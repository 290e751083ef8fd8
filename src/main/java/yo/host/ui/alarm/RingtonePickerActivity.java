/*
 * Builds two parallel lists: titles for display and myUris for results. The app ringtone is at
 * index 0, followed by one entry per row of the system alarm-sound cursor, so a list position
 * indexes both lists. The incoming existing uri is looked up in myUris to check its row. A tap
 * returns that position's uri with RESULT_OK and finishes; leaving without a tap sets no result.
 */
package yo.host.ui.alarm;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import yo.app.R;

/**
 * Picks an alarm's ringtone: the app's own sound first, then the system's alarm sounds. The
 * current one comes in RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, the pick goes back in
 * RingtoneManager.EXTRA_RINGTONE_PICKED_URI.
 */
public class RingtonePickerActivity extends AppCompatActivity {
    /** the app's own ringtone, played by yo.app.alarm.AlarmRinger */
    public static final Uri APP_RINGTONE = Uri.parse("app://ringtone");

    /**
     * Kept in the same order as the titles, so a list position maps directly to its uri.
     */
    private List<Uri> myUris = new ArrayList<Uri>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_picker_activity);

        List<String> titles = new ArrayList<String>();
        titles.add(getString(R.string.alarm_app_ringtone));
        myUris.add(APP_RINGTONE);
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = manager.getCursor();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                // The cursor's current position gives the uri of the row whose title was just
                // read.
                myUris.add(manager.getRingtoneUri(cursor.getPosition()));
            }
        }

        ListView list = (ListView) findViewById(R.id.ringtone_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, titles));
        // indexOf compares with Uri.equals; a missing extra (null) or a uri not in the list gives
        // -1, and then no row is checked.
        int checked = myUris.indexOf((Uri) getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        if (checked != -1) {
            list.setItemChecked(checked, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The position from the click indexes myUris directly, because both lists were
                // filled in step.
                result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, myUris.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
