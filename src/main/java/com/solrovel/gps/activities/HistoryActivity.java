/*
 * Loads one vehicle's history for the picked range through FetchHistory, fills the summary line
 * and one row per event, and draws the route as a line on the map. The fetch answer and the map's
 * readiness arrive on their own, in either order. Each one stores its part in a field and calls
 * drawRoute, which draws only once both parts are present. An answer is dropped when a newer range
 * pick has raised generation since its load started.
 */
package com.solrovel.gps.activities;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solrovel.gps.R;
import com.solrovel.gps.asyncktask.FetchHistory;
import com.solrovel.gps.callbacks.OnHistoryFetchFinished;
import com.solrovel.gps.model.History;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The route of one vehicle over a range: totals, the start, stops, drives and end, and the route
 * line on the map.
 */
public class HistoryActivity extends RangeActivity implements OnMapReadyCallback {

    /** FetchHistory's event codes: 2 stop, 3 drive, 4 start, 5 end. */
    private static final String[] EVENTS = {"", "", "Stop", "Drive", "Start", "End"};

    private GoogleMap googleMap;
    private JSONArray route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    protected int layout() {
        return R.layout.activity_history;
    }

    @Override
    protected void load(String dtf, String dtt) {
        // Captured now, so the callback can tell whether the user picked another range while this
        // fetch ran.
        final int gen = generation;
        new FetchHistory(dtf, dtt, imei, "1", new OnHistoryFetchFinished() {
            @Override
            public void onHistoryFetchFinished(JSONArray route, JSONArray stops, LinkedList<LatLng> stopPoints,
                                               ArrayList<String> history, String routeLength, String duration,
                                               String topSpeed, String avgSpeed) {
                // A stale answer must not overwrite rows that belong to a newer pick.
                if (gen != generation) {
                    return;
                }
                summaryTextView.setText(String.format("%s km, driven %s, top %s km/h, average %s km/h",
                        routeLength, duration, topSpeed, avgSpeed));
                for (String event : history) {
                    // The first character is the event code as a digit, used as the EVENTS index,
                    // so only codes 0 to 5 have an entry; substring(2) drops the code and the
                    // character after it, e.g. "3 08:15" gives "Drive" and "08:15".
                    History row = new History(EVENTS[event.charAt(0) - '0'], event.substring(2));
                    addRow(row.getImg() + ": " + row.getEvent());
                }
                // The route is kept in a field because the map may not be ready yet; onMapReady
                // draws it later.
                HistoryActivity.this.route = route;
                drawRoute();
            }

            @Override
            public void onHistoryNotFetched() {
                if (gen == generation) {
                    summaryTextView.setText("No data");
                }
            }
        }).execute();
    }

    /** Map factories work only once the map is ready. */
    private void drawRoute() {
        // Returns when either part is missing; whichever of the answer or the map comes second
        // triggers the actual drawing.
        if (googleMap == null || route == null) {
            return;
        }
        try {
            PolylineOptions line = new PolylineOptions();
            for (int i = 0; i < route.length(); i++) {
                // Each route row holds latitude at index 1 and longitude at index 2.
                line.add(new LatLng(route.getJSONArray(i).getDouble(1), route.getJSONArray(i).getDouble(2)));
            }
            // Clears any earlier line so that only the latest range's route is shown.
            googleMap.clear();
            googleMap.addPolyline(line);
            // Centres on the first route point at zoom 13.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(line.getPoints().get(0), 13));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // If the history answer came first, this call draws the stored route.
        googleMap = map;
        drawRoute();
    }
}
