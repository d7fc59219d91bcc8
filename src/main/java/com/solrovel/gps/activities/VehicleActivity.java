/*
 * Builds one tile per vehicle detail passed in the intent, in a fixed order, and sets the name as
 * the title. Each tile reads its value from the extra named by its key, and engine hours are
 * turned into a duration string first.
 */
package com.solrovel.gps.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solrovel.gps.R;
import com.solrovel.gps.helpers.Helper;

/**
 * A tile for each of the vehicle's details that the action sheet put into the intent.
 */
public class VehicleActivity extends AppCompatActivity {

    private LinearLayout tiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tiles = findViewById(R.id.vehicle_tiles);

        String ignitionText = getIntent().getStringExtra("ignitionText");
        // The ignition tile shows when the extra is present and is not "gone"; its text is the
        // tile's label.
        if (ignitionText != null && !ignitionText.equals("gone")) {
            addTile(ignitionText, "ignition", R.drawable.ic_ignition);
        }
        addTile("GPS", "gps", R.drawable.ic_gps);
        addTile("Connection", "connection", R.drawable.gsm_signal);
        addTile("Expiry", "expiry", R.drawable.ic_service_due);
        addTile("Device", "device", R.drawable.default_sensor);
        addTile("Plate", "plate_number", R.drawable.default_sensor);
        addTile("SIM", "sim_number", R.drawable.default_sensor);
        addTile("Odometer", "odometer", R.drawable.default_sensor);
        // The "eh" value goes through Helper.getDurationString before display.
        addTile("Engine hours", "eh", R.drawable.vehicle_info_engine_hours);
    }

    /** Extras after a failed lookup in the sheet are missing: they get no tile. */
    private void addTile(String label, String key, int drawable) {
        // The key names the extra holding the tile's value.
        String value = getIntent().getStringExtra(key);
        if (value != null) {
            Helper.addSensorLinearLayoutItem(label, key.equals("eh") ? Helper.getDurationString(value) : value, drawable, tiles);
        }
    }
}
