/*
 * Loads route history for one imei between dtf and dtt, with min_stop_duration, using the session
 * cookies. It builds the route and stop arrays, a LatLng list of stop points, summary strings, and
 * a timeline list. Each timeline entry is a one-digit code, a space, then fields: 4 for the first
 * drive's column 4, 2 for each stop, 3 for each drive, and 5 for the last drive's column 5. The
 * entries are sorted by their leading timestamp, and code 5 is appended after sorting.
 * onPostExecute decides from the route array and jsonArray_valuesDrives whether the listener gets
 * the data or onHistoryNotFetched.
 */
package com.solrovel.gps.asyncktask;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.solrovel.gps.Application;
import com.solrovel.gps.callbacks.OnHistoryFetchFinished;
import com.solrovel.gps.sharedPrefs.LoginSettings;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FetchHistory extends AsyncTask<Void,Void,Void> {

    private Document document;
    private String dtf,dtt,imei,min_stop_duration;
    /**
     * jsonArray_valuesDrives is reused to hold whichever drive or stop row is being read. After a
     * full run it holds the last drive row.
     */
    private JSONArray jsonArray_route,jsonArray_stops,jsonArray_valuesDrives;
    private LinkedList<LatLng> arrayList_stops;

    private ArrayList<String> arrayList_history;
    private String route_length;
    private String duration;
    private String top_speed;
    private OnHistoryFetchFinished historyFetchFinished;
    private static final String TAG = "FetchHistory";

    private String avg_speed;

    public FetchHistory(String dtf, String dtt, String imei,String min_stop_duration, OnHistoryFetchFinished historyFetchFinished){
        this.dtf = dtf;
        this.dtt = dtt;
        this.imei = imei;
        this.min_stop_duration = min_stop_duration;
        this.historyFetchFinished = historyFetchFinished;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Starting empty makes onPostExecute report not fetched when the request or parse fails
        // before these are replaced.
        jsonArray_route = new JSONArray();
        jsonArray_valuesDrives = new JSONArray();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            // The body limit is 1024*1024*10 = 10,485,760 bytes and the timeout is 60*60*1000 =
            // 3,600,000 ms, one hour.
            document = Jsoup.connect("https://gps-tracker.example/func/fn_history.php")
                    .data("cmd","load_route_data")
                    .data("dtf",dtf)
                    .data("dtt",dtt)
                    .data("imei",imei)
                    .data("min_stop_duration",min_stop_duration)
                    .maxBodySize(1024*1024*10)
                    .timeout(60*60*1000)
                    .ignoreContentType(true)
                    .cookies(new LoginSettings(Application.getApp()).getCookie_var())
                    .post(); 

            String result = document.text();

            JSONObject jsonObject = new JSONObject(result);
            route_length = jsonObject.getString("route_length");
            duration = jsonObject.getString("drives_duration");
            top_speed = jsonObject.getString("top_speed");
            avg_speed = jsonObject.getString("avg_speed");
            jsonArray_route = jsonObject.getJSONArray("route");
            jsonArray_stops = jsonObject.getJSONArray("stops");
            // Reads the first drive row. An empty drives array throws JSONException here, and
            // jsonArray_valuesDrives stays empty.
            jsonArray_valuesDrives = jsonObject.getJSONArray("drives").getJSONArray(0);

            arrayList_history = new ArrayList<>();
            arrayList_history.add("4 " + jsonArray_valuesDrives.getString(4));
            arrayList_stops = new LinkedList<>();

            // Columns 2 and 3 of each stop row are parsed as latitude and longitude. A row that
            // fails is logged and skipped, so the LatLng list and timeline can hold fewer stops
            // than jsonArray_stops.
            for (int i = 0; i < jsonArray_stops.length(); i++){
                try {
                    jsonArray_valuesDrives = jsonArray_stops.getJSONArray(i);
                    arrayList_stops.add(new LatLng(
                            Double.parseDouble(jsonArray_valuesDrives.getString(2)),
                            Double.parseDouble(jsonArray_valuesDrives.getString(3))));
                    arrayList_history.add("2 "+jsonArray_valuesDrives.getString(6)+" "+
                            jsonArray_valuesDrives.getString(8));

                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // This loop starts at index 0, so the first drive's column 4 appears twice in the
            // timeline: once under code 4 and once under code 3.
            for (int i = 0; i < jsonObject.getJSONArray("drives").length(); i++){
                try {
                    jsonArray_valuesDrives = jsonObject.getJSONArray("drives").getJSONArray(i);
                    arrayList_history.add("3 " + jsonArray_valuesDrives.getString(4) + " " +
                            jsonArray_valuesDrives.getString(6));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Characters 2 to 20 of each entry, the 19 characters after the code and space, are
            // parsed as yyyy-MM-dd HH:mm:ss. A pair that fails to parse compares as equal, and
            // Collections.sort is stable, so such entries keep their insertion order.
            Collections.sort(arrayList_history, new Comparator<String>() {
                public int compare(String a, String b) {
                    try {
                        return sdf.parse(a.substring(2, 21)).compareTo(sdf.parse(b.substring(2, 21)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    return 0;
                }
            });


            // Added after sorting, so the code 5 entry from the last drive row always ends the
            // list.
            jsonArray_valuesDrives = jsonObject.getJSONArray("drives")
                    .getJSONArray(jsonObject.getJSONArray("drives").length() - 1);
            arrayList_history.add("5 " + jsonArray_valuesDrives.getString(5));

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Both arrays must be non-empty for the data to be delivered. A request or parse failure
        // before the first drive row is read leaves the onPreExecute arrays empty, so
        // onHistoryNotFetched is called.
        if(jsonArray_valuesDrives.length() > 0 && jsonArray_route.length() > 0){
            historyFetchFinished.onHistoryFetchFinished(jsonArray_route, jsonArray_stops,
                    arrayList_stops, arrayList_history, route_length, duration, top_speed, avg_speed);
        } else{
            historyFetchFinished.onHistoryNotFetched();
        }
    }
}
