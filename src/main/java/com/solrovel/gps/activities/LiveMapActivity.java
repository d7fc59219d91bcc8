/*
 * Shows one vehicle or one pushed event as a marker on the map, with speed, address and label. In
 * vehicle mode the position starts from the intent extras. A refresher on the main looper then
 * re-fetches every REFRESH_MILLIS while the screen is resumed, and reads the new position from the
 * fn_objects prefs. In event mode FetchEventDetails supplies a single position, and no refresh
 * runs. showPosition stores the position in lat and lng, so that showMarker can draw it either
 * right away or once the map is ready.
 */
package com.solrovel.gps.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrovel.gps.R;
import com.solrovel.gps.asyncktask.FetchAddress;
import com.solrovel.gps.asyncktask.FetchEventDetails;
import com.solrovel.gps.asyncktask.FetchFnObject;
import com.solrovel.gps.callbacks.OnDataLoadedListener;
import com.solrovel.gps.callbacks.OnEventFetchedListener;
import com.solrovel.gps.helpers.Helper;
import com.solrovel.gps.sharedPrefs.MainPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One vehicle on the map (name, imei, lat, lng, speed), refreshed while shown; or one pushed
 * event (event_id), whose details come from FetchEventDetails.
 */
public class LiveMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Ten seconds between position refreshes.
     */
    private static final long REFRESH_MILLIS = 10000;

    private Context context;
    /**
     * lat and lng hold the last shown position as strings, so that the marker can be drawn again
     * when the map becomes ready.
     */
    private String name, imei, lat, lng, eventId;
    private GoogleMap googleMap;
    private Marker marker;
    private TextView nameTextView, speedTextView, addressTextView, eventTextView, timeTextView;
    /**
     * The main looper runs the refresher and its UI updates on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The map-type popup needs a listener, but this screen does nothing with its results.
     */
    private final OnDataLoadedListener noListener = new OnDataLoadedListener() {
        @Override
        public void onSuccess(String data) {
        }

        @Override
        public void onError(String error) {
        }
    };

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            new FetchFnObject(new OnDataLoadedListener() {
                @Override
                public void onSuccess(String data) {
                    // "stop" halts the refreshing; this removes the run already queued below,
                    // since postDelayed runs before this asynchronous answer arrives.
                    if (data.equals("stop")) {
                        handler.removeCallbacks(refresher);
                        return;
                    }
                    try {
                        // Reads the vehicle's entry, keyed by imei, from the fn_objects prefs
                        // rather than from data; fields 2, 3 and 6 of the first d row are passed
                        // as lat, lng and speed.
                        JSONArray d = new JSONObject(new MainPrefs(context, "fn_objects").getData(imei)).getJSONArray("d").getJSONArray(0);
                        showPosition(d.getString(2), d.getString(3), d.getString(6));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                }
            }).execute();
            // Requeues itself, so it runs every REFRESH_MILLIS until onPause or a "stop" answer
            // removes it.
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_live_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nameTextView = findViewById(R.id.live_name_text_view);
        speedTextView = findViewById(R.id.live_speed_text_view);
        addressTextView = findViewById(R.id.live_address_text_view);
        eventTextView = findViewById(R.id.live_event_text_view);
        timeTextView = findViewById(R.id.live_time_text_view);

        name = getIntent().getStringExtra("name");
        imei = getIntent().getStringExtra("imei");
        eventId = getIntent().getStringExtra("event_id");
        // An event_id extra switches to event mode, where the position and label come from the
        // fetched event instead of the extras.
        if (eventId != null) {
            new FetchEventDetails(new OnEventFetchedListener() {
                @Override
                public void onEventFetched(String eventName, String eventDesc, String lat, String lng, String altitude,
                                           String angle, String dtTracker, String speed) {
                    // Kept in name so that the marker label shows the event name.
                    name = eventName;
                    nameTextView.setText(eventName);
                    eventTextView.setText(eventDesc);
                    timeTextView.setText(dtTracker);
                    showPosition(lat, lng, speed);
                }

                @Override
                public void onEventNotFetched() {
                    eventTextView.setText("No data");
                }
            }).execute(eventId);
        } else {
            nameTextView.setText(name);
            showPosition(getIntent().getStringExtra("lat"), getIntent().getStringExtra("lng"), getIntent().getStringExtra("speed"));
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only vehicle mode refreshes; the first refresh waits a full interval because onCreate
        // already showed the intent's position.
        if (eventId == null) {
            handler.postDelayed(refresher, REFRESH_MILLIS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refreshing while the screen is hidden; onResume starts it again.
        handler.removeCallbacks(refresher);
    }

    private void showPosition(String lat, String lng, String speed) {
        this.lat = lat;
        this.lng = lng;
        speedTextView.setText(speed + " km/h");
        // The address arrives asynchronously and may show after the marker; a failed lookup leaves
        // the old text.
        new FetchAddress(lat, lng, new OnDataLoadedListener() {
            @Override
            public void onSuccess(String address) {
                addressTextView.setText(Helper.addressfilter(address));
            }

            @Override
            public void onError(String error) {
            }
        }).execute();
        showMarker();
    }

    private String stored(String prefsName, String key) {
        try {
            // Looks up the imei entry in the named prefs; any JSON failure gives "", so the marker
            // is still drawn.
            return new JSONObject(new MainPrefs(context, prefsName).getData(imei)).getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /** Map factories work only once the map is ready. */
    private void showMarker() {
        // Without a map there is nothing to draw yet; onMapReady calls this again with the stored
        // lat and lng.
        if (googleMap == null) {
            return;
        }
        LatLng position = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        String status = stored("fn_objects", "st");
        // Removing the previous marker keeps a single marker as the position updates.
        if (marker != null) {
            marker.remove();
        }
        marker = googleMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(
                Helper.createBitmapFromLayoutWithText(name, true, status, Helper.getMarker(status, stored("fn_settings", "icon"))))));
        // Recentres at zoom 15 on every update, so the camera follows the vehicle.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        showMarker();
        // The button is wired only here because the popup acts on googleMap.
        final FloatingActionButton mapTypeButton = findViewById(R.id.map_type_button);
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.makePopupMap(context, mapTypeButton, googleMap, noListener);
            }
        });
    }
}
