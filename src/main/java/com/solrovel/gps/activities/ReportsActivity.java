/*
 * Loads one FetchHistory result for the picked range and lists its length, drive time, top and
 * average speed, and number of stops as rows. An answer is dropped when a newer range pick has
 * raised generation.
 */
package com.solrovel.gps.activities;

import com.google.android.gms.maps.model.LatLng;
import com.solrovel.gps.asyncktask.FetchHistory;
import com.solrovel.gps.callbacks.OnHistoryFetchFinished;
import com.solrovel.gps.helpers.Helper;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;

/**
 * The totals of a range: length, drive time, top and average speed, and the number of stops.
 */
public class ReportsActivity extends RangeActivity {

    @Override
    protected void load(String dtf, String dtt) {
        final int gen = generation;
        new FetchHistory(dtf, dtt, imei, "1", new OnHistoryFetchFinished() {
            @Override
            public void onHistoryFetchFinished(JSONArray route, JSONArray stops, LinkedList<LatLng> stopPoints,
                                               ArrayList<String> history, String routeLength, String duration,
                                               String topSpeed, String avgSpeed) {
                // A newer pick has started; its own answer will fill the rows.
                if (gen != generation) {
                    return;
                }
                summaryTextView.setText("Report");
                addRow("Route length: " + routeLength + " km");
                // Shows the duration as received, followed by Helper.parseDuration's reading of it
                // in hours.
                addRow("Drive time: " + duration + " (" + Helper.parseDuration(duration) + " h)");
                addRow("Top speed: " + topSpeed + " km/h");
                addRow("Average speed: " + avgSpeed + " km/h");
                // Counts the entries of the stops array.
                addRow("Stops: " + stops.length());
            }

            @Override
            public void onHistoryNotFetched() {
                if (gen == generation) {
                    summaryTextView.setText("No data");
                }
            }
        }).execute();
    }
}
