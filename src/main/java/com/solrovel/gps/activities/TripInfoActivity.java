/*
 * Posts a load_trips request for the range with the login cookies and parses the reply as a JSON
 * array of trips. It then shows the trips in a RecyclerView added under the rows, through
 * TripAdapter. Any failure gives an empty list, and answers from an earlier range pick are
 * dropped.
 */
package com.solrovel.gps.activities;

import android.os.AsyncTask;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrovel.gps.adapters.TripAdapter;
import com.solrovel.gps.sharedPrefs.LoginSettings;

import org.json.JSONArray;
import org.jsoup.Jsoup;

/**
 * The vehicle's trips over a range; a tap opens the trip's history.
 */
public class TripInfoActivity extends RangeActivity {

    @Override
    protected void load(final String dtf, final String dtt) {
        final int gen = generation;
        // Runs on the thread pool, so this request does not wait behind tasks queued on the serial
        // executor.
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... voids) {
                try {
                    return new JSONArray(Jsoup.connect("https://gps-tracker.example/func/fn_history.php")
                            .cookies(new LoginSettings(context).getCookie_var())
                            .data("cmd", "load_trips")
                            .data("dtf", dtf)
                            .data("dtt", dtt)
                            .data("imei", imei)
                            .data("min_stop_duration", "1")
                            .ignoreContentType(true)
                            .post()
                            .text());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any network or parse failure becomes an empty list, shown as "No data".
                    return new JSONArray();
                }
            }

            @Override
            protected void onPostExecute(JSONArray trips) {
                super.onPostExecute(trips);
                // Stale answer: a newer pick has already cleared the rows.
                if (gen != generation) {
                    return;
                }
                summaryTextView.setText(trips.length() == 0 ? "No data" : trips.length() + " trips");
                // The list goes inside rowsLayout, so the next range pick removes it along with
                // the other rows.
                RecyclerView recyclerView = new RecyclerView(context);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new TripAdapter(trips, context, name, imei));
                rowsLayout.addView(recyclerView);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
