/*
 * Unit tests for the Helper date ranges, expression evaluation and sensor tiles, for
 * Trackme2Helper and for SquareRelativeLayout, run under Robolectric for the Android views. The
 * date tests move the default TimeZone so the local clock shows a chosen time. Each restores the
 * saved zone in finally, because the default applies to the whole process and later tests would
 * see it.
 */
package com.solrovel.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrovel.gps.helpers.Helper;
import com.solrovel.gps.helpers.SquareRelativeLayout;
import com.solrovel.gps.helpers.Trackme2Helper;
import com.solrovel.gps.model.DatesModel;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    /** Sets the default time zone so that the local time of day is about the given minute. */
    private static void localTimeOfDay(int minuteOfDay) {
        long day = 24 * 3600 * 1000L;
        // Offset is the target time of day minus the current UTC time of day, wrapped into 0 to
        // one day. At 10:00 UTC, a target of 14:30 gives 4.5 h and 00:30 gives 14.5 h. Adding a
        // day before the second % keeps the result from going negative.
        long offset = ((minuteOfDay * 60000L - System.currentTimeMillis() % day) % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    @Test
    public void lastHourIsTheHourBeforeNowOnTheTwentyFourHourClock() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        try {
            // 14:30 and 00:30 must give end hours "14" and "00" on the 24-hour clock, and each
            // range must span exactly one hour.
            for (int minute : new int[]{14 * 60 + 30, 30}) {
                localTimeOfDay(minute);
                DatesModel dates = Helper.getFilteredDates(0);
                assertEquals(String.format("%02d", minute / 60), dates.getEndTime().substring(0, 2));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long start = format.parse(dates.getStartDate() + " " + dates.getStartTime()).getTime();
                long end = format.parse(dates.getEndDate() + " " + dates.getEndTime()).getTime();
                assertEquals(3600 * 1000L, end - start);
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void rangesThatTakeInTodayEndOnTheFirstOfTheNextMonthOnAMonthsLastDay() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // the local clock is set to noon on the last day of this month, or of the last one
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            // On the 5th of a 30-day month, 25 days remain, so the previous month's last day, 5
            // days back, is used. Either way the offset stays within about 20 days, well inside
            // the int millisecond range.
            LocalDate last = today.lengthOfMonth() - today.getDayOfMonth() < 20
                    ? today.withDayOfMonth(today.lengthOfMonth()) : today.withDayOfMonth(1).minusDays(1);
            long offset = last.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
            TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
            // The day after the chosen last day is always the first of the next month, where every
            // range tested here must end.
            String next = last.plusDays(1).toString();
            assertEquals(next, Helper.getGraphFilteredDates(0).getEndDate());
            assertEquals(next, Helper.getGraphFilteredDates(2).getEndDate());
            assertEquals(next, Helper.getFilteredDates(5).getEndDate());
            assertEquals(next, Helper.getFilteredDates(7).getEndDate());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void addMonthMovesByTheGivenMonths() throws Exception {
        assertEquals("2024-04-15", Trackme2Helper.addMonth(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-15"), 3));
    }

    @Test
    public void chainedDivisionsGroupFromTheLeft() {
        // Grouping from the left gives (8/2)/2 = 2, while grouping from the right would give
        // 8/(2/2) = 8. The result comes back with two decimals.
        assertEquals("2.00", Helper.evalExp("8/2/2"));
    }

    @Test
    public void squareLayoutTakesTheExactWidthUnderATallerOrUnboundHeight() {
        SquareRelativeLayout layout = new SquareRelativeLayout(RuntimeEnvironment.getApplication());
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // A 500 AT_MOST height is taller than the width, and 0 is an UNSPECIFIED spec. Both must
        // still measure a 300 by 300 square.
        for (int height : new int[]{View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST), 0}) {
            layout.measure(width, height);
            assertEquals(300, layout.getMeasuredWidth());
            assertEquals(300, layout.getMeasuredHeight());
        }
    }

    @Test
    public void percentageSensorIsTheShareOfTheLowToHighSpan() throws Exception {
        JSONObject sensors = new JSONObject().put("1", new JSONObject().put("name", "FUEL").put("param", "io1")
                .put("result_type", "percentage").put("units", "%").put("hv", "50").put("lv", "10"));
        LinearLayout tiles = new LinearLayout(RuntimeEnvironment.getApplication());
        // With lv 10 and hv 50, a reading of 40 gives (40-10)/(50-10) = 75 %, and 90 gives 200 %
        // shown as 100. Each call adds its own tile, and the label is that tile's second child.
        // The params object sits at index 7, after seven zeros.
        for (String reading : new String[]{"40", "90"}) {
            JSONArray d = new JSONArray("[0,0,0,0,0,0,0]").put(new JSONObject().put("io1", reading));
            Helper.checkAndSetSensor(0, sensors, d, tiles);
        }
        assertEquals("FUEL : 75 %", ((TextView) ((LinearLayout) tiles.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("FUEL : 100 %", ((TextView) ((LinearLayout) tiles.getChildAt(1)).getChildAt(1)).getText().toString());
    }

    @Test
    public void colourIsLightAboveHalfLuminance() {
        assertTrue(Trackme2Helper.isColorLight(Color.YELLOW));
        assertFalse(Trackme2Helper.isColorLight(Color.BLUE));
    }
}
