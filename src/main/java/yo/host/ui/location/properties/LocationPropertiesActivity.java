/*
 * Edits one stored location and reports back to the caller. onCreate reads the id, the geo flag
 * and the geo info from the launching intent, then looks the id up in the shared
 * LocationInfoCollection. Tapping the station row opens StationListActivity for a result, and
 * onActivityResult writes the picked station and provider into that LocationInfo. Every way out
 * (back, up or remove) goes through finishWithResult, which saves the edited name when allowed and
 * returns RESULT_OK with the same four extras.
 */
package yo.host.ui.location.properties;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.geo.EarthPosition;
import rs.lib.locale.LocaleManager;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;

/**
 * Properties of one location: its name, whether it is the geo location, its weather station
 * (StationListActivity) and, when canDelete, its removal. Leaving the screen stores the name and
 * returns id, isGeoLocation, geoLocationInfo and isDeleted.
 */
public class LocationPropertiesActivity extends AppCompatActivity {
    /**
     * Tells the station list's reply apart from other results in onActivityResult.
     */
    private static final int REQUEST_CODE_STATION = 1;

    private String id;
    private boolean isGeoLocation;
    private GeoLocationInfo geoLocationInfo;
    /**
     * Shared entry from LocationInfoCollection; the setters below change it in place and apply()
     * is called after each change.
     */
    private LocationInfo info;
    private EditText nameView;
    private TextView stationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        isGeoLocation = intent.getBooleanExtra("isGeoLocation", false);
        geoLocationInfo = (GeoLocationInfo) intent.getSerializableExtra("geoLocationInfo");
        // A missing id skips the lookup, so a null id and an unknown id both end in the exception
        // below.
        info = id == null ? null : LocationInfoCollection.geti().get(id);
        if (info == null) {
            // The caller must pass the id of an existing location; otherwise the screen cannot
            // start.
            throw new RuntimeException("LocationInfo not found, id=" + id);
        }

        setContentView(R.layout.location_properties_layout);
        setTitle(LocaleManager.translate("Location Properties"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The geo location is named by detection, so only other locations can be renamed.
        nameView = (EditText) findViewById(R.id.location_name);
        // A "name" extra, when given, is shown instead of the stored name.
        String name = intent.getStringExtra("name");
        nameView.setText(name != null ? name : info.getName());
        nameView.setEnabled(!isGeoLocation);

        TextView geoView = (TextView) findViewById(R.id.geo_location_label);
        geoView.setText(LocaleManager.translate("Current Location"));
        geoView.setVisibility(isGeoLocation ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.station_title)).setText(LocaleManager.translate("Weather station"));
        stationView = (TextView) findViewById(R.id.station_name);
        updateStationName();
        findViewById(R.id.station_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStationList();
            }
        });

        Button deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setText(LocaleManager.translate("Remove"));
        // The remove button appears only when the caller passes canDelete as true; without the
        // extra it stays hidden.
        deleteButton.setVisibility(intent.getBooleanExtra("canDelete", false) ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal skips the rename in finishWithResult, so a name typed before removing is
                // not stored.
                finishWithResult(true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed so it saves and returns exactly as back does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never simply finishes: it always stores the name and returns RESULT_OK with
        // isDeleted false, so callers must read isDeleted rather than the result code.
        finishWithResult(false);
    }

    private void openStationList() {
        Intent intent = new Intent(this, StationListActivity.class);
        intent.putExtra("extraLocationId", id);
        intent.putExtra("extraServerScriptUrl", YoServer.geti().getServerScriptUrl());
        EarthPosition position = info.getEarthPosition();
        // Without a known position the station list receives no coordinate extras at all.
        if (position != null) {
            intent.putExtra("extraLatitudeId", position.getLatitude());
            intent.putExtra("extraLongitudeId", position.getLongitude());
        }
        startActivityForResult(intent, REQUEST_CODE_STATION);
    }

    /**
     * A picked station becomes the location's station and its provider the current weather
     * provider; "Auto" clears both.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a missing intent leaves the station and
        // provider untouched.
        if (requestCode != REQUEST_CODE_STATION || resultCode != RESULT_OK || data == null) {
            return;
        }
        String providerId = data.getStringExtra("extraProviderId");
        StationInfo station = null;
        String json = data.getStringExtra("extraStationJson");
        // A station is built only when both the station id and its JSON are present. If either is
        // missing, or the JSON fails to parse (the error is only logged), station stays null and
        // the location falls back to Auto below.
        if (data.getStringExtra("extraStationId") != null && json != null) {
            try {
                station = StationInfo.fromJson(new JSONObject(json));
            } catch (JSONException e) {
                Log2.log(e);
            }
        }
        info.setStationInfo(station);
        // The provider id is stored even when null, so Auto clears the provider as well as the
        // station.
        info.setCurrentProviderId(providerId);
        info.apply();
        // geoLocationInfo is handed back in the result, so for the geo location its provider is
        // updated too and the caller receives the change.
        if (isGeoLocation && geoLocationInfo != null) {
            geoLocationInfo.setCurrentProviderId(providerId);
        }
        updateStationName();
    }

    private void updateStationName() {
        StationInfo station = info.getStationInfo();
        // A null station shows the translated "Auto", which matches the cleared state set in
        // onActivityResult.
        stationView.setText(station == null ? LocaleManager.translate("Auto") : station.getName());
    }

    private void finishWithResult(boolean isDeleted) {
        // Trimming means a whitespace-only name such as "   " becomes empty and keeps the old
        // name.
        String name = nameView.getText().toString().trim();
        // A rename is stored only when the location is not being removed, is not the geo location
        // and the trimmed name is non-empty.
        if (!isDeleted && !isGeoLocation && name.length() != 0) {
            info.setName(name);
            info.apply();
        }
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("isGeoLocation", isGeoLocation);
        // geoLocationInfo is returned as received, or as updated in onActivityResult, and is null
        // when the caller sent none.
        intent.putExtra("geoLocationInfo", geoLocationInfo);
        intent.putExtra("isDeleted", isDeleted);
        setResult(RESULT_OK, intent);
        finish();
    }
}
