/*
 * Delivers a fetched history as route and stop arrays, stop points, history lines and four summary
 * values already formatted as strings, or reports that the fetch failed.
 */
package com.solrovel.gps.callbacks;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;

public interface OnHistoryFetchFinished {
    void onHistoryFetchFinished(JSONArray route, JSONArray stops, LinkedList<LatLng> stopPoints,
                                ArrayList<String> history, String routeLength, String duration,
                                String topSpeed, String avgSpeed);

    void onHistoryNotFetched();
}
