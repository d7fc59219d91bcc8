package com.solrovel.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrovel.gps.helpers.Helper;
import com.solrovel.gps.helpers.Trackme2Helper;
import com.solrovel.gps.model.DatesModel;

import java.text.SimpleDateFormat;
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
        long offset = ((minuteOfDay * 60000L - System.currentTimeMillis() % day) % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    @Test
    public void lastHourIsTheHourBeforeNowOnTheTwentyFourHourClock() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        try {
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
    public void percentageSensorIsTheShareOfTheLowToHighSpan() throws Exception {
        JSONObject sensors = new JSONObject().put("1", new JSONObject().put("name", "FUEL").put("param", "io1")
                .put("result_type", "percentage").put("units", "%").put("hv", "50").put("lv", "10"));
        LinearLayout tiles = new LinearLayout(RuntimeEnvironment.getApplication());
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
