/*
 * Fills the KmSummaryActivity hooks. The range choices come from graph_dates, with the first as
 * the default, and Helper.getGraphFilteredDates turns a choice into dates. showKm draws one row
 * per day, scaled so the longest day fills its bar.
 */
package com.solrovel.gps.mvp.graphs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrovel.gps.R;
import com.solrovel.gps.activities.KmSummaryActivity;
import com.solrovel.gps.helpers.Helper;
import com.solrovel.gps.model.DatesModel;

import java.util.List;
import java.util.Locale;

/**
 * The kilometres of each day of a week or month (DEVICE_NAME, IMEI) as bars.
 */
public class GraphsActivity extends KmSummaryActivity {

    /**
     * Fills the inherited nameKey and imeiKey in the constructor, so they hold these values from
     * the start.
     */
    public GraphsActivity() {
        nameKey = "DEVICE_NAME";
        imeiKey = "IMEI";
    }

    @Override
    protected int ranges() {
        return R.array.graph_dates;
    }

    @Override
    protected int defaultRange() {
        return 0;
    }

    @Override
    protected DatesModel dates(int choice) {
        return Helper.getGraphFilteredDates(choice);
    }

    @Override
    protected void showKm(List<String> days, double[] kms) {
        double max = 0;
        for (double km : kms) {
            max = Math.max(max, km);
        }
        // Rows are 24 dp tall converted to pixels, for example 48 px at density 2, and the day
        // label is twice as wide.
        int height = (int) (24 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < kms.length; i++) {
            // The share is the day's fraction of the longest day, so 10, 40 and 20 km give bar
            // weights of 0.25, 1 and 0.5. The guard avoids dividing by zero when every day is 0.
            float share = max == 0 ? 0 : (float) (kms[i] / max);
            LinearLayout row = new LinearLayout(context);
            TextView day = new TextView(context);
            // Drops the year from a yyyy-MM-dd day, leaving MM-dd.
            day.setText(days.get(i).substring(5));
            row.addView(day, new LinearLayout.LayoutParams(height * 2, height));
            View bar = new View(context);
            bar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            row.addView(bar, new LinearLayout.LayoutParams(0, height, share));
            TextView km = new TextView(context);
            km.setText(String.format(Locale.US, " %.1f km", kms[i]));
            // The bar and label weights always add up to 1.3, so every row's bar uses the same
            // scale.
            row.addView(km, new LinearLayout.LayoutParams(0, height, 1 - share + 0.3f));
            rowsLayout.addView(row);
        }
        summaryTextView.setText(String.format(Locale.US, "Longest day: %.2f km", max));
    }
}
