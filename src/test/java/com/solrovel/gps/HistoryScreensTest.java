/*
 * Drives the history screens (trip history, trip list, per-day distance, graphs and reports) under
 * Robolectric against StubServer, with the StandIn rule starting the server and logIn saving a
 * session before each test. Every test goes through open(), which builds the intent from key/value
 * extras, can select a range in the range spinner before the first layout, runs the activity up to
 * visible and polls until the summary text has settled. Assertions then read the summary text and
 * the children of the range_rows layout through summary(), row() and rows(). Dates come from the
 * day the test runs, so yesterday's midnight to today's spans one whole day of the daily route.
 */
package com.solrovel.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrovel.gps.activities.HistoryActivity;
import com.solrovel.gps.activities.KmSummaryActivity;
import com.solrovel.gps.activities.ReportsActivity;
import com.solrovel.gps.activities.TripInfoActivity;
import com.solrovel.gps.mvp.graphs.GraphsActivity;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The truck drives the same route every day: three drives, two stops, 55 km/h at most. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {
    private static final String TRUCK = "358000000000001";
    /**
     * Formatted as yyyy-MM-dd; with " 00:00:00" appended it matches the yyyy-MM-dd HH:mm:ss
     * pattern StubServer parses dtf and dtt with.
     */
    private static final String YESTERDAY = LocalDate.now().minusDays(1).toString();
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void logIn() throws Exception {
        StandIn.logIn();
    }

    /**
     * Extras are read in key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
     * at extras[i + 1]; a negative range leaves the spinner as the activity set it. Fails through
     * StandIn.waitFor if the summary has not settled within 15 seconds.
     */
    private static <T extends Activity> T open(Class<T> screen, int range, String... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // Only create() runs here, so the spinner can be set before start() and resume().
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        // picked before the first layout, so the spinner reports only this range
        if (range >= 0) ((Spinner) controller.get().findViewById(R.id.range_spinner)).setSelection(range);
        T activity = controller.start().resume().visible().get();
        // "No data" also ends the wait, which aRangeWithoutDrivesHasNoData depends on.
        StandIn.waitFor(() -> !summary(activity).isEmpty() && !summary(activity).equals("Loading"));
        return activity;
    }

    private static String summary(Activity activity) {
        return ((TextView) activity.findViewById(R.id.range_summary_text_view)).getText().toString();
    }

    private static String row(Activity activity, int index) {
        // Casts the child to TextView, so it only suits screens whose rows are plain text; the
        // trip list and the graphs are read through their own views.
        return ((TextView) ((LinearLayout) activity.findViewById(R.id.range_rows)).getChildAt(index)).getText().toString();
    }

    private static int rows(Activity activity) {
        return ((LinearLayout) activity.findViewById(R.id.range_rows)).getChildCount();
    }

    @Test
    public void historyOfATripShowsItsTotalsAndEvents() throws Exception {
        // "from" is "trip" and the range runs from yesterday's midnight to today's, covering one
        // full day.
        HistoryActivity activity = open(HistoryActivity.class, -1, "name", "Truck 7", "imei", TRUCK, "from", "trip",
                "dtf", YESTERDAY + " 00:00:00", "dtt", LocalDate.now() + " 00:00:00");
        // The distance in front is not fixed by the test; the rest must match the day's three
        // drives, 1 h 15 min in all with a 55 km/h top.
        assertTrue(summary(activity), summary(activity).endsWith(" km, driven 1 h 15 min 0 s, top 55 km/h, average 48 km/h"));
        assertEquals(7, rows(activity));
        assertEquals("End: " + YESTERDAY + " 17:40:00", row(activity, 6));
        // A stop starting 09:05 and lasting 7 h 55 min ends at 17:00, before the End row at 17:40.
        assertEquals("Stop: " + YESTERDAY + " 09:05:00 7 h 55 min 0 s", row(activity, 4));
    }

    @Test
    public void historyEventsStayInTimeOrderAcrossNoon() throws Exception {
        HistoryActivity activity = open(HistoryActivity.class, -1, "name", "Car 3", "imei", "358000000000004", "from", "trip",
                "dtf", YESTERDAY + " 00:00:00", "dtt", LocalDate.now() + " 00:00:00");
        // The stop from 09:40 lasting 2 h 30 min ends at 12:10, so row 3 must be the drive that
        // begins when this stop ends.
        assertEquals("Stop: " + YESTERDAY + " 09:40:00 2 h 30 min 0 s", row(activity, 2));
        assertEquals("Drive: " + YESTERDAY + " 12:10:00 20 min 0 s", row(activity, 3));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void tripsListTheDrivesAndATapOpensTheTripsHistory() throws Exception {
        // Spinner index 2 is the range reportsGiveTheTotalsOfYesterday also picks; "3 trips"
        // matches the three drives of the class comment.
        TripInfoActivity activity = open(TripInfoActivity.class, 2, "name", "Truck 7", "imei", TRUCK);
        assertEquals("3 trips", summary(activity));
        // On this screen the first child of range_rows is a RecyclerView, not a text row.
        RecyclerView list = (RecyclerView) ((LinearLayout) activity.findViewById(R.id.range_rows)).getChildAt(0);
        // Creating and binding a holder straight from the adapter reads position 0 whether or not
        // the RecyclerView has laid out any children.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        assertEquals("Zürich HB, Bahnhofplatz", ((TextView) holder.itemView.findViewById(R.id.trip_start_address_text_view)).getText().toString());
        assertEquals("15 min 0 s", ((TextView) holder.itemView.findViewById(R.id.trip_duration_text_view)).getText().toString());
        holder.itemView.findViewById(R.id.trip_linear_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        // The first trip ends 08:15:00 and lasts 15 min, so it began at 08:00:00.
        assertEquals(YESTERDAY + " 08:15:00", intent.getStringExtra("dtt"));
        // the trip's end point counts too, so its history is as long as the row says
        String length = ((TextView) holder.itemView.findViewById(R.id.trip_distance_text_view)).getText().toString();
        HistoryActivity history = open(HistoryActivity.class, -1, "name", "Truck 7", "imei", TRUCK, "from", "trip",
                "dtf", intent.getStringExtra("dtf"), "dtt", intent.getStringExtra("dtt"));
        // Opening history over the same dtf and dtt must give the same length as the row and the
        // same 15 min of driving.
        assertTrue(summary(history), summary(history).startsWith(length + ", driven 15 min 0 s"));
    }

    @Test
    public void kmSummaryGivesEachDayOfLastWeekAndTheTotal() throws Exception {
        // Index 6 gives seven rows, one per day of the week before today.
        KmSummaryActivity activity = open(KmSummaryActivity.class, 6, "name", "Truck 7", "imei", TRUCK);
        assertEquals(7, rows(activity));
        // Takes the text after " : " and drops " km", e.g. "... : 12.34 km" gives 12.34.
        double day = Double.parseDouble(row(activity, 0).split(" : ")[1].replace(" km", ""));
        assertTrue(day > 10);
        // substring(10) skips the first ten characters, the length of a yyyy-MM-dd date, so the
        // first and last day must show the same distance part.
        assertEquals(row(activity, 0).substring(10), row(activity, 6).substring(10));
        // Every day drives the same route, so the total is seven times one day, e.g. 12.34 × 7 =
        // 86.38, formatted with two decimals in the US locale.
        assertEquals(String.format(java.util.Locale.US, "Total: %.2f km", day * 7), summary(activity));
    }

    @Test
    public void graphsDrawABarForEachDayOfLastWeek() throws Exception {
        // This screen reads its extras as "DEVICE_NAME" and "IMEI", unlike the others.
        GraphsActivity activity = open(GraphsActivity.class, 1, "DEVICE_NAME", "Truck 7", "IMEI", TRUCK);
        assertEquals(7, rows(activity));
        // Each day's row is a LinearLayout; the second child of the fourth day's bar must carry
        // weight 1.
        LinearLayout bar = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.range_rows)).getChildAt(3);
        assertEquals(1f, ((LinearLayout.LayoutParams) bar.getChildAt(1).getLayoutParams()).weight, 0.001);
    }

    @Test
    public void reportsGiveTheTotalsOfYesterday() throws Exception {
        ReportsActivity activity = open(ReportsActivity.class, 2, "name", "Truck 7", "imei", TRUCK);
        // 1 h 15 min written in hours is 75 / 60 = 1.25 h.
        assertEquals("Drive time: 1 h 15 min 0 s (1.25 h)", row(activity, 1));
        assertEquals("Top speed: 55 km/h", row(activity, 2));
        assertEquals("Stops: 2", row(activity, 4));
    }

    @Test
    public void aRangeWithoutDrivesHasNoData() throws Exception {
        // This vehicle has no drives in the range, so the summary settles on "No data" and no rows
        // are added.
        ReportsActivity activity = open(ReportsActivity.class, 2, "name", "Bike 9", "imei", "358000000000005");
        assertEquals("No data", summary(activity));
        assertEquals(0, rows(activity));
    }
}
