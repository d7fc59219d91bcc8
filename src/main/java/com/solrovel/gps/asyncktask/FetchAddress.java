/*
 * Turns a latitude and longitude pair into address text by posting it with the session cookies,
 * then hands the text to the listener on the main thread. It only goes online when
 * ConnectivityReceiver reports a connection.
 */
package com.solrovel.gps.asyncktask;

import android.os.AsyncTask;

import com.solrovel.gps.Application;
import com.solrovel.gps.callbacks.OnDataLoadedListener;
import com.solrovel.gps.receivers.ConnectivityReceiver;
import com.solrovel.gps.sharedPrefs.LoginSettings;

import org.jsoup.Jsoup;

public class FetchAddress extends AsyncTask<Void,Void,String> {

    private final String lat,lng;
    /**
     * Returned as is when offline or when the request throws, so the listener always receives a
     * non-null string.
     */
    private String addressString = "Not Available";
    private OnDataLoadedListener loadedListener;
    private static final String TAG = "FetchAddress";
    private LoginSettings loginSettings = new LoginSettings(Application.getApp());

    public FetchAddress(String lat,String lng,OnDataLoadedListener loadedListener){
        this.loadedListener = loadedListener;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // When offline, no request is made and the default text is kept.
            if(ConnectivityReceiver.isConnected()) {
                addressString = Jsoup.connect("https://gps-tracker.example/tools/gc_post.php")
                        .cookies(loginSettings.getCookie_var())
                        .data("cmd", "latlng")
                        .data("lat", lat)
                        .data("lng", lng)
                        .ignoreContentType(true)
                        .post()
                        .text();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return addressString;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Passes the field rather than s. Both hold the same value because doInBackground returns
        // the field.
        loadedListener.onSuccess(addressString);
    }
}
