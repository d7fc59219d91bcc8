/*
 * The event id is the first argument to execute and is posted with the session cookies. The parsed
 * reply is kept in jsonObject for onPostExecute, which reads eight string fields from it. Any
 * missing field, including after a failed request, leads to onEventNotFetched.
 */
package com.solrovel.gps.asyncktask;

import android.os.AsyncTask;

import com.solrovel.gps.Application;
import com.solrovel.gps.callbacks.OnEventFetchedListener;
import com.solrovel.gps.sharedPrefs.LoginSettings;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Loads the details of a single event and passes them to the listener.
 * */

public class FetchEventDetails extends AsyncTask<String,Void,Void> {

    private OnEventFetchedListener eventFetchedListener;
    /**
     * Starts as an empty object, so after a failed request or parse, reading name throws
     * JSONException. That sends the listener to onEventNotFetched rather than dereferencing null.
     */
    private JSONObject jsonObject = new JSONObject();

    public FetchEventDetails(OnEventFetchedListener eventFetchedListener) {
        this.eventFetchedListener = eventFetchedListener;
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            // In Jsoup, timeout(0) and maxBodySize(0) both remove the limit, so the call waits
            // indefinitely and reads the whole reply. Calling execute with no arguments makes
            // strings[0] throw, and that is caught below.
            Document document = Jsoup.connect("https://gps-tracker.example/func/fn_events.php")
                    .cookies(new LoginSettings(Application.getApp()).getCookie_var())
                    .data("cmd", "load_event_data")
                    .data("event_id",strings[0])
                    .ignoreContentType(true)
                    .timeout(0)
                    .maxBodySize(0)
                    .post();
            jsonObject = new JSONObject(document.text());
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        try {
            // A single missing key sends the whole event to onEventNotFetched. No partial result
            // is delivered.
            eventFetchedListener.onEventFetched(jsonObject.getString("name"),
                    jsonObject.getString("event_desc"),
                    jsonObject.getString("lat"),
                    jsonObject.getString("lng"),
                    jsonObject.getString("altitude"),
                    jsonObject.getString("angle"),
                    jsonObject.getString("dt_tracker"),
                    jsonObject.getString("speed"));
        } catch (JSONException e) {
            e.printStackTrace();
            eventFetchedListener.onEventNotFetched();
        }
    }
}
