/*
 * Sums the kilometres driven on each day of the picked range, with one FetchHistory call per day.
 * The calls run in parallel and each answer writes its day's slot. Only when the last answer
 * arrives are the rows and the total shown. A failed day counts as 0 km, and answers from an
 * earlier range pick are ignored.
 */
package com.solrovel.gps.activities;

import com.google.android.gms.maps.model.LatLng;
import com.solrovel.gps.asyncktask.FetchHistory;
import com.solrovel.gps.callbacks.OnHistoryFetchFinished;
import com.solrovel.gps.helpers.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The kilometres driven on each day of a range, and their total.
 */
public class KmSummaryActivity extends RangeActivity {

    @Override
    protected void load(String dtf, String dtt) {
        final int gen = generation;
        List<Date> dates;
        try {
            // Keeps only the date part, yyyy-MM-dd, of the yyyy-MM-dd HH:mm:ss bounds.
            dates = Helper.getDatesBetweenUsingJava7(dtf.substring(0, 10), dtt.substring(0, 10));
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        final List<String> days = new ArrayList<>();
        // One slot per day, so the rows stay in day order however the answers arrive.
        final double[] kms = new double[dates.size()];
        // A one-element array, so that the anonymous callbacks can increment the shared count of
        // answered days.
        final int[] done = {0};
        // With no days no callback ever fires, so the total of 0 is shown at once.
        if (dates.isEmpty()) {
            showKm(days, kms);
        }
        for (int i = 0; i < dates.size(); i++) {
            final int index = i;
            days.add(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(dates.get(i)));
            // Each request spans one date to the next date, both at Helper.ZERO_TIME.
            new FetchHistory(days.get(i) + " " + Helper.ZERO_TIME, Helper.getNextDate(dates.get(i)) + " " + Helper.ZERO_TIME,
                    imei, "1", new OnHistoryFetchFinished() {
                @Override
                public void onHistoryFetchFinished(JSONArray route, JSONArray stops, LinkedList<LatLng> stopPoints,
                                                   ArrayList<String> history, String routeLength, String duration,
                                                   String topSpeed, String avgSpeed) {
                    // routeLength is parsed as kilometres; a failed fetch goes through dayDone(0)
                    // instead.
                    dayDone(Double.parseDouble(routeLength));
                }

                @Override
                public void onHistoryNotFetched() {
                    dayDone(0);
                }

                private void dayDone(double km) {
                    if (gen != generation) {
                        return;
                    }
                    kms[index] = km;
                    // Shows the results only on the last answer; with 3 days, the third call takes
                    // done from 2 to 3, which equals kms.length.
                    if (++done[0] == kms.length) {
                        showKm(days, kms);
                    }
                }
            }).execute();
        }
    }

    /**
     * Adds one row per day with two decimals and puts the sum in the summary; Locale.US keeps the
     * decimal point a dot.
     */
    protected void showKm(List<String> days, double[] kms) {
        double total = 0;
        for (int i = 0; i < kms.length; i++) {
            addRow(String.format(Locale.US, "%s : %.2f km", days.get(i), kms[i]));
            total += kms[i];
        }
        summaryTextView.setText(String.format(Locale.US, "Total: %.2f km", total));
    }
}
