/*
 * Base for the screens that show one vehicle's track data over a range of dates. onCreate reads
 * name and imei from the extras and inflates layout(), which must contain the toolbar, the summary
 * text, the row container and the spinner. Each spinner pick raises generation, clears the rows
 * and calls the subclass's load with the pick's bounds. Subclasses compare generation with the
 * value they captured so they can drop answers from an earlier pick. When opened from a trip, the
 * spinner is hidden and load runs once on the trip's own bounds.
 */
package com.solrovel.gps.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solrovel.gps.R;
import com.solrovel.gps.helpers.Helper;
import com.solrovel.gps.model.DatesModel;

/**
 * Base of the screens built on one vehicle's (name, imei) track history over a range picked from
 * presets (Helper.getFilteredDates, today by default). One opened for a trip (from "trip") shows
 * its dtf..dtt instead.
 */
public abstract class RangeActivity extends AppCompatActivity {

    protected Context context;
    /**
     * Extra keys are read in onCreate, so a subclass can set other keys before then.
     */
    protected String nameKey = "name", imeiKey = "imei";
    protected String name, imei;
    protected TextView summaryTextView;
    protected LinearLayout rowsLayout;
    /** Counts the ranges picked, so that answers for an earlier pick are dropped. */
    protected int generation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // layout() runs before any lookup, so an overriding layout must carry every id looked up
        // below.
        setContentView(layout());
        name = getIntent().getStringExtra(nameKey);
        imei = getIntent().getStringExtra(imeiKey);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        summaryTextView = findViewById(R.id.range_summary_text_view);
        rowsLayout = findViewById(R.id.range_rows);
        Spinner spinner = findViewById(R.id.range_spinner);
        // Trip mode loads a single time and leaves generation at 0.
        if ("trip".equals(getIntent().getStringExtra("from"))) {
            spinner.setVisibility(View.GONE);
            load(getIntent().getStringExtra("dtf"), getIntent().getStringExtra("dtt"));
            return;
        }
        spinner.setAdapter(ArrayAdapter.createFromResource(context, ranges(), android.R.layout.simple_spinner_dropdown_item));
        // The selection is set before the listener, but the spinner still reports its initial
        // selection once laid out, which triggers the first load.
        spinner.setSelection(defaultRange());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Raised before load, so callbacks of earlier loads see a different generation and
                // stop.
                generation++;
                rowsLayout.removeAllViews();
                summaryTextView.setText("Loading");
                DatesModel dates = dates(position);
                // Joins each date and time with a space, giving the yyyy-MM-dd HH:mm:ss form load
                // expects.
                load(dates.getStartDate() + " " + dates.getStartTime(), dates.getEndDate() + " " + dates.getEndTime());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    protected int layout() {
        return R.layout.activity_range;
    }

    /**
     * Presets shown in the spinner; the position picked is passed to dates().
     */
    protected int ranges() {
        return R.array.filtered_dates;
    }

    /**
     * Position 1 of the preset list is selected at start.
     */
    protected int defaultRange() {
        return 1;
    }

    protected DatesModel dates(int choice) {
        return Helper.getFilteredDates(choice);
    }

    /** Shows the history from dtf up to dtt, both yyyy-MM-dd HH:mm:ss. */
    protected abstract void load(String dtf, String dtt);

    protected void addRow(String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        // The 8 is in pixels, above and below each row.
        textView.setPadding(0, 8, 0, 8);
        rowsLayout.addView(textView);
    }
}
