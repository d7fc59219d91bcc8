/*
 * Static helpers for the map and report screens. They build date and time ranges into DatesModel
 * objects for the filter choices, convert durations, turn raw sensor readings into display text
 * through formulas or calibration tables, and add sensor tiles to a LinearLayout.
 * checkAndSetSensor drives the sensor path: it picks a value through evalExp, or through
 * sortJsonArray and getFuelValue, then builds the same icon-and-text column that
 * addSensorLinearLayoutItem builds. Other helpers pick marker icons, draw a labelled marker into a
 * Bitmap, switch the GoogleMap type from a popup menu and ask Play services to enable location.
 * The only fields are two constants, and views are created with the application context from
 * Application.getApp().
 */
package com.solrovel.gps.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrovel.gps.Application;
import com.solrovel.gps.R;
import com.solrovel.gps.callbacks.OnDataLoadedListener;
import com.solrovel.gps.fragments.VehicleBottomSheetFragment;
import com.solrovel.gps.model.DatesModel;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    /**
     * Midnight as a time of day, used as both start and end time for every range that is aligned
     * to whole days.
     */
    public static final String ZERO_TIME = "00:00:00";
    private static final String TAG = "Helper";

    /**
     * Converts a duration string into decimal hours. The branch is chosen by which units appear,
     * checked from most to fewest parts, and each part is split out on the spaced unit labels. For
     * example, "1 h 30 min 0 s" gives 1 + 30/60 + 0 = "1.5", and "90 s" gives 90/3600 = "0.025". A
     * string with no "s" returns "0".
     */
    public static String parseDuration(String str) {
        if (str.contains("h") && str.contains("min") && str.contains("s")) {
            String hr = str.split(" h ")[0];
            String min = str.split(" h ")[1].split(" min ")[0];
            String sec = str.split(" h ")[1].split(" min ")[1].split(" s")[0];
            return String.valueOf(Float.parseFloat(hr) + (Float.parseFloat(min) / 60) + (Float.parseFloat(sec) / 3600));
        } else if (str.contains("min") && str.contains("s")) {
            String min = str.split(" min ")[0];
            String sec = str.split(" min ")[1].split(" s")[0];
            return String.valueOf((Float.parseFloat(min) / 60) + (Float.parseFloat(sec) / 3600));
        } else if (str.contains("s")) {
            String sec = str.split(" s")[0];
            return String.valueOf(Float.parseFloat(sec) / 3600);
        }
        return "0";
    }

    /**
     * Builds a yyyy-MM-dd range with zero-padded month and day for graph filters. 0 is this week
     * from Monday, 1 is last week, 2 is this month and 3 is last month. Both times are ZERO_TIME,
     * and any other choice returns a model with nothing set.
     */
    public static DatesModel getGraphFilteredDates(int choice) {
        Log.d(TAG, "getGraphFilteredDates() called with: index = [" + choice + "]");
        Calendar now = Calendar.getInstance();
        DecimalFormat df = new DecimalFormat("00");

        DatesModel datesModel = new DatesModel();
        switch (choice) {
            case 0:
                Date currentWeekStart = getWeekStartDate();
                Calendar cWeekStart = Calendar.getInstance();
                cWeekStart.setTime(currentWeekStart);
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                // The end date is moved one day past today, so that data from today falls before
                // the end.
                now.add(Calendar.DATE, 1);
                datesModel.setEndDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)), df.format(now.get(Calendar.MONTH) + 1),
                        df.format(now.get(Calendar.DATE))));
                datesModel.setStartDate(String.format("%s-%s-%s", String.valueOf(cWeekStart.get(Calendar.YEAR)), df.format(cWeekStart.get(Calendar.MONTH) + 1),
                        df.format(cWeekStart.get(Calendar.DATE))));
                break;
            case 1:
                Date weekStartDate = getWeekStartDate();
                Calendar cStart = Calendar.getInstance();
                cStart.setTime(weekStartDate);
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                // addDays gets this Monday and -7, and its result is stored unchanged as the
                // start, so the range runs from the previous Monday up to this Monday.
                datesModel.setStartDate(Trackme2Helper.addDays(weekStartDate, -7));
                datesModel.setEndDate(String.format("%s-%s-%s", String.valueOf(cStart.get(Calendar.YEAR)), df.format(cStart.get(Calendar.MONTH) + 1),
                        df.format(cStart.get(Calendar.DATE))));
                break;
            case 2:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                // The start is fixed to day 01 of the current month, and it is formatted before
                // now moves forward, so rolling over into the next month on the following line
                // cannot change it.
                datesModel.setStartDate(String.format("%s-%s-01", String.valueOf(now.get(Calendar.YEAR)), df.format(now.get(Calendar.MONTH) + 1)));
                now.add(Calendar.DATE, 1);
                datesModel.setEndDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)), df.format(now.get(Calendar.MONTH) + 1),
                        df.format(now.get(Calendar.DATE))));
                break;
            case 3:
                // The end is the first of the current month and the start is the first of the
                // month before it.
                datesModel.setEndDate(String.format("%s-%s-01", String.valueOf(now.get(Calendar.YEAR)), df.format(now.get(Calendar.MONTH) + 1)));
                // The first eight characters of addMonth's string are kept and "01" is appended,
                // which gives the first of that month when the string is yyyy-MM-dd.
                datesModel.setStartDate(Trackme2Helper.addMonth(now.getTime(), -1).substring(0, 8).concat("01"));
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                break;
        }
        return datesModel;
    }

    /**
     * Lists each day from startDate up to endDate, with the start included and the end excluded.
     * For example, a start and end three days apart give three dates. Equal or reversed dates give
     * an empty list, and text that is not yyyy-MM-dd throws ParseException.
     */
    public static List<Date> getDatesBetweenUsingJava7(String startDate, String endDate) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date start = formatter.parse(startDate);
        Date end = formatter.parse(endDate);
        List<Date> datesInRange = new ArrayList<>();
        Calendar startCal = new GregorianCalendar();
        startCal.setTime(start);

        Calendar endCal = new GregorianCalendar();
        endCal.setTime(end);
        // before() is strict, which is what leaves the end day out.
        while (startCal.before(endCal)) {
            datesInRange.add(startCal.getTime());
            startCal.add(Calendar.DATE, 1);
        }

        return datesInRange;
    }

    /**
     * Returns the day after date as yyyy-MM-dd. Calendar carries the month or year over, so the
     * last day of a month yields the first of the next.
     */
    public static String getNextDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return formatter.format(cal.getTime());
    }

    /**
     * Splits text at its first digit into a letter part and a number part. Everything from that
     * digit on goes to the second part, later letters included, so "AB12C" gives ["AB", "12C"].
     * Text with no digit puts all of it in the first part and leaves the second empty.
     */
    public static String[] formatString(String text) {
        StringBuilder letters = new StringBuilder();
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String chr = String.valueOf(text.charAt(i));
            if (chr.matches("\\d")) {
                // The whole remainder is taken at once, and the loop stops here.
                numbers.append(text.substring(i));
                break;
            }
            letters.append(chr);
        }
        return new String[]{letters.toString(), numbers.toString()};
    }

    /**
     * Picks a marker drawable from vehicle type and status. Known types only tell "m" (green) from
     * every other status (red). Any other type also gives "off" its own orange marker.
     */
    public static int getMarker(String status, String type) {
        switch (type) {
            case "car":
                return "m".equals(status) ? R.drawable.car_green : R.drawable.car_red;
            case "bike":
                return "m".equals(status) ? R.drawable.bike_green : R.drawable.bike_red;
            case "truck":
                return "m".equals(status) ? R.drawable.truck_green : R.drawable.truck_red;
            case "bus":
                return "m".equals(status) ? R.drawable.bus_green : R.drawable.bus_red;
            default:
                if ("m".equals(status)) {
                    return R.drawable.green_default_marker;
                } else if ("off".equals(status)) {
                    return R.drawable.orange_default_marker;
                } else {
                    return R.drawable.red_default_marker;
                }
        }
    }

    /**
     * Returns a new array of the objects in array, sorted by their integer "x" in ascending order.
     * Collections.sort is stable, so entries that compare equal keep their input order.
     */
    public static JSONArray sortJsonArray(JSONArray array) {
        JSONArray sortedJsonArray = new JSONArray();
        List<JSONObject> jsonValues = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                // An element that is not an object is logged and left out of the list.
                jsonValues.add(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>() {
            private static final String KEY_NAME = "x";

            @Override
            public int compare(JSONObject a, JSONObject b) {
                Integer valA = null;
                Integer valB = null;
                try {
                    // getInt truncates a fractional x, so calibration points at 1.2 and 1.7
                    // compare as equal.
                    valA = a.getInt(KEY_NAME);
                    valB = b.getInt(KEY_NAME);
                } catch (JSONException e) {
                    // a missing or non-numeric key leaves the value null
                }

                return valA != null ? valA.compareTo(valB) : 0;
            }
        });

        // The copy back is bounded by the input length and relies on every element having been
        // added to jsonValues.
        for (int i = 0; i < array.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }

    /**
     * Evaluates an arithmetic string with /, *, + and - and returns it formatted to two decimals.
     * Numbers and operators go onto two stacks, and then one pass per operator, in the order /, *,
     * +, removes the rightmost occurrence of that operator at a time until none is left. This
     * gives * and / precedence over +. For example, "2*3+4" reduces to 6+4 and returns "10.00".
     */
    public static String evalExp(String eq) {
        Stack<Double> numbers = new Stack<>();
        Stack<Integer> operators = new Stack<>();
        Stack<Double> tempNumbers = new Stack<>();
        Stack<Integer> tempOperators = new Stack<>();
        char[] operatorsArray = {'/', '*', '+'};
        // The leading zero gives a formula that starts with a minus a left operand, so "-5"
        // becomes 0 + -5. A leading digit is unaffected, because "05" parses as 5.
        eq = "0" + eq;
        // Subtraction is rewritten as adding a negative number, so only three operators remain to
        // rank. A minus after an operator or an exponent's E is a sign and stays as it is.
        eq = eq.replaceAll("(?<=[0-9.])-", "+-");
        String numberStr = "";
        // Each operator closes the current number text. The final number is pushed after the loop,
        // so n operators leave n+1 numbers.
        for (int i = 0; i < eq.length(); i++) {
            char ch = eq.charAt(i);
            // After the rewrite, a minus follows an operator, where numberStr is empty and the sign
            // becomes a prefix, or an exponent's E, where it stays in place.
            if (ch == '-') {
                numberStr = numberStr + ch;
            } else if (ch == '/' || ch == '*' || ch == '+') {
                numbers.push(Double.valueOf(numberStr));
                operators.push((int) ch);
                numberStr = "";
            } else {
                numberStr += ch;
            }
        }
        numbers.push(Double.valueOf(numberStr));
        // op indexes operatorsArray, so division is reduced first and addition last.
        for (int op = 0; op < 3; op++) {
            boolean operatorFound = false;
            // Operators are popped from the right. A non-matching one is parked with its right
            // operand in the temp stacks, and its left operand goes back onto numbers, so that it
            // can pair with the next operator to its left.
            while (!operators.isEmpty() && !operatorFound) {
                int operator = operators.pop();
                double number2 = numbers.pop();
                double number1 = numbers.pop();
                if (operator == operatorsArray[op]) {
                    if (op == 0) {
                        // In a / b / c the right pair is met first: b and c both divide a, so
                        // they are multiplied, which groups the divisions from the left.
                        tempNumbers.push(!operators.isEmpty() && operators.peek() == '/' ? number1 * number2 : number1 / number2);
                        operatorFound = true;
                    } else if (op == 1) {
                        tempNumbers.push(number1 * number2);
                        operatorFound = true;
                    } else if (op == 2) {
                        tempNumbers.push(number1 + number2);
                        operatorFound = true;
                    }
                } else {
                    tempNumbers.push(number2);
                    numbers.push(number1);
                    tempOperators.push(operator);
                }
            }
            // Popping the temp stacks back reverses them a second time, which restores
            // left-to-right order with the one reduced result in place of its pair.
            while (!tempNumbers.isEmpty()) {
                numbers.push(tempNumbers.pop());
            }
            while (!tempOperators.isEmpty()) {
                operators.push(tempOperators.pop());
            }

            // When a match was reduced, the same operator is tried again on the next pass, and the
            // pass moves on only once none is left.
            if (operatorFound) {
                op--;
            }
        }
        return String.format("%.2f", numbers.pop());
    }

    /**
     * Maps volt from an x interval onto a y interval by bisecting both in step, which is linear
     * interpolation. lowerY and upperY are the y values at lowerX and upperX. With x from 10 to 20,
     * y from 100 to 200 and volt 12.5, the first midpoint 15 is too high, the next is 12.5, and the
     * result is "125.00".
     */
    public static String getFuelValue(double lowerX, double upperX, double lowerY, double upperY, double volt) {
        double midX = (lowerX + upperX) / 2;
        double midY = (upperY + lowerY) / 2;
        while (lowerX <= upperX) {
            if (midX > volt) {
                upperX = midX;
                upperY = midY;

                midX = (lowerX + upperX) / 2;
                midY = (upperY + lowerY) / 2;
            } else if (midX == volt) {
                return String.format("%.2f", midY);
            } else {
                lowerX = midX;
                lowerY = midY;

                midX = (lowerX + upperX) / 2;
                midY = (upperY + lowerY) / 2;
            }
        }
        // Reached only when lowerX starts above upperX, because the loop never moves lowerX past
        // upperX.
        return null;
    }

    /**
     * Reads the sensor whose key is the i-th name in sensors, turns the reading into text, and
     * adds an icon-and-text column to sensorsParentLayout. A "value" sensor uses its calibration
     * table if there is one, otherwise its formula, otherwise the raw reading. A "logic" sensor
     * shows text_0 or text_1, and a "percentage" sensor places the reading within lv..hv. Any
     * exception, such as a missing key, adds nothing.
     */
    public static void checkAndSetSensor(int i, JSONObject sensors, JSONArray sensorReadings, LinearLayout sensorsParentLayout) {
        try {
            // The key order from names() decides which sensor a given i refers to.
            JSONArray keys = sensors.names();
            String name = sensors.getJSONObject(keys.getString(i)).getString("name");
            String result = "NA";
            String resultType = sensors.getJSONObject(keys.getString(i)).getString("result_type");
            switch (resultType) {
                case "value":
                    String param = sensors.getJSONObject(keys.getString(i)).getString("param");
                    // Readings are looked up in the object at index 7 of sensorReadings, under the
                    // sensor's "param" key.
                    double paramValue = sensorReadings.getJSONObject(7).getDouble(param);

                    JSONArray fuelCalibArray = sensors.getJSONObject(keys.getString(i)).getJSONArray("calibration");
                    if (fuelCalibArray.length() == 0) {
                        String formula = sensors.getJSONObject(keys.getString(i)).getString("formula");
                        if (!formula.equals("")) {
                            // Every "x" in the formula is replaced with the reading before
                            // evaluation. A reading such as 1.0E-5 keeps its exponent form, which
                            // evalExp handles.
                            result = evalExp(formula.replace("x", String.valueOf(paramValue))) + " " + sensors.getJSONObject(keys.getString(i)).getString("units");
                        } else {
                            result = sensorReadings.getJSONObject(7).getString(sensors.getJSONObject(keys.getString(i)).getString("param")) + " " + sensors.getJSONObject(keys.getString(i)).getString("units");
                        }
                    } else {
                        // Pairs are taken in ascending x after sorting.
                        fuelCalibArray = Helper.sortJsonArray(fuelCalibArray);
                        // Adjacent sorted pairs are scanned. A reading equal to either end uses
                        // that point's y, and a reading strictly between them is interpolated, so
                        // the first pair that covers the reading wins.
                        for (int j = 0; j < fuelCalibArray.length() - 1; j++) {
                            JSONObject a = fuelCalibArray.getJSONObject(j);
                            JSONObject b = fuelCalibArray.getJSONObject(j + 1);
                            double lowerX = a.getDouble("x");
                            double upperX = b.getDouble("x");
                            if (lowerX == paramValue) {
                                result = a.getDouble("y") + " " + sensors.getJSONObject(keys.getString(i)).getString("units");
                                break;
                            } else if (upperX == paramValue) {
                                result = b.getDouble("y") + " " + sensors.getJSONObject(keys.getString(i)).getString("units");
                                break;
                            } else if (lowerX < paramValue && upperX > paramValue) {
                                result = Helper.getFuelValue(lowerX, upperX, a.getDouble("y"), b.getDouble("y"),
                                        paramValue) + " " + sensors.getJSONObject(keys.getString(i)).getString("units");
                                break;
                            }
                        }

                        // A reading outside the table is clamped to the y of the nearest end
                        // point. These two branches use y's raw string, while the loop above
                        // prints y as a double.
                        if (result.equals("NA")) {
                            if (paramValue > fuelCalibArray.getJSONObject(fuelCalibArray.length() - 1).getDouble("x")) {
                                result = fuelCalibArray.getJSONObject(fuelCalibArray.length() - 1).getString("y") + " " + sensors.getJSONObject(keys.getString(i)).getString("units");
                            } else if (paramValue < fuelCalibArray.getJSONObject(0).getDouble("x")) {
                                result = fuelCalibArray.getJSONObject(0).getString("y") + " " + sensors.getJSONObject(keys.getString(i)).getString("units");
                            }
                        }
                    }
                    break;
                case "logic":
                    String text_0 = sensors.getJSONObject(keys.getString(i)).getString("text_0");
                    result = text_0;
                    String text_1 = sensors.getJSONObject(keys.getString(i)).getString("text_1");
                    // Only the exact string "1" selects text_1. Any other value, "true" included,
                    // leaves text_0.
                    String logicValue = sensorReadings.getJSONObject(7).getString(sensors.getJSONObject(keys.getString(i)).getString("param"));

                    if (logicValue.equals("1"))
                        result = text_1;
                    break;
                case "percentage":
                    param = sensors.getJSONObject(keys.getString(i)).getString("param");
                    paramValue = sensorReadings.getJSONObject(7).getDouble(param);
                    // The percentage is the value's share of the lv..hv span. With a value of 40,
                    // hv 50 and lv 10, that is 30 * 100 / 40 = 75. The result is capped at 100 and
                    // truncated to an int.
                    double lv = sensors.getJSONObject(keys.getString(i)).getDouble("lv");
                    double span = sensors.getJSONObject(keys.getString(i)).getDouble("hv") - lv;
                    // A reading below lv gives a negative percentage, because only the top is
                    // capped. When hv equals lv, a reading above lv divides to infinity and is
                    // capped at 100, while a reading equal to lv gives NaN, which the int cast
                    // turns into 0.
                    double per = ((paramValue - lv) * 100) / span;
                    if (per > 100)
                        per = 100;
                    result = (int) per + " " + sensors.getJSONObject(keys.getString(i)).getString("units");
                    break;
            }
            // Views are added only when some branch produced text, so an unknown result_type or an
            // uncovered case adds no tile.
            if (!result.equals("NA")) {
                // density converts dp to pixels: at a density of 2, the 70 dp column is 140 px
                // wide and the icon is 60 px.
                final float scale = Application.getApp().getResources().getDisplayMetrics().density;
                LinearLayout mainLayout = new LinearLayout(Application.getApp());
                mainLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (70 * scale), ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                mainLayout.setLayoutParams(params);
                mainLayout.setPadding((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));

                ImageView imageView = new ImageView(Application.getApp());
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams((int) (30 * scale), (int) (30 * scale));
                imageLayoutParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(imageLayoutParams);

                // The icon is chosen by the sensor's display name through getDrawable, and unknown
                // names get the default icon.
                imageView.setImageResource(getDrawable(name));
                imageView.setColorFilter(ContextCompat.getColor(Application.getApp(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mainLayout.addView(imageView);

                TextView textView = new TextView(Application.getApp());
                LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                textViewParams.gravity = Gravity.CENTER;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                textView.setLayoutParams(textViewParams);
                textView.setTextColor(Color.parseColor("#3d3c3c"));
                // The tile shows "name : result", for example "FUEL : 42.50 L".
                textView.setText(String.format("%s : %s", name, result));
                textView.setTextSize(9);
                mainLayout.addView(textView);

                sensorsParentLayout.addView(mainLayout);
            }
        } catch (Exception e) {
            // sensors with incomplete data are skipped
        }
    }

    /**
     * Formats a whole number of seconds as "HH h MM m SS s". For example, 3725 gives "01 h 02 m 05
     * s". Hours are not wrapped at 24, and text that is not an integer throws
     * NumberFormatException.
     */
    public static String getDurationString(String strduration) {
        int ltime = Integer.parseInt(strduration);
        int hours = ltime / 3600;
        int minutes = (ltime % 3600) / 60;
        int seconds = ltime % 60;
        return twoDigitString(hours) + " h " + twoDigitString(minutes) + " m " + twoDigitString(seconds) + " s";
    }

    /**
     * Left-pads 0 to 9 with a zero, and returns larger values as they are.
     */
    private static String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    /**
     * Adds a tile like checkAndSetSensor's, with the caller supplying the text and drawable. Here
     * the 5 dp padding sits on the icon rather than on the column, and text alignment is set
     * without an API check.
     */
    public static void addSensorLinearLayoutItem(String sensorName, String result, int drawable, LinearLayout sensorsParentLayout) {
        final float scale = Application.getApp().getResources().getDisplayMetrics().density;
        LinearLayout mainLayout = new LinearLayout(Application.getApp());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (70 * scale), ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mainLayout.setLayoutParams(params);

        ImageView imageView = new ImageView(Application.getApp());
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams((int) (30 * scale), (int) (30 * scale));
        imageLayoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setPadding((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));

        imageView.setImageResource(drawable);
        imageView.setColorFilter(ContextCompat.getColor(Application.getApp(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP);
        mainLayout.addView(imageView);

        TextView textView = new TextView(Application.getApp());
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        textViewParams.gravity = Gravity.CENTER;
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setLayoutParams(textViewParams);
        textView.setTextColor(Color.parseColor("#3d3c3c"));
        textView.setText(String.format("%s : %s", sensorName, result));
        textView.setTextSize(9);
        mainLayout.addView(textView);

        sensorsParentLayout.addView(mainLayout);
    }

    /**
     * Upper-cases the first non-whitespace character after the start or after any whitespace and
     * lower-cases the rest, so "hELLO wORLD" becomes "Hello World". Whitespace is kept as it is,
     * and null returns null.
     */
    public static String toTitleCase(String text) {
        if (text == null) return null;
        boolean space = true;
        StringBuilder builder = new StringBuilder(text);
        final int len = builder.length();
        for (int i = 0; i < len; ++i) {
            char c = builder.charAt(i);
            if (space) {
                if (!Character.isWhitespace(c)) {
                    // Convert to title case and switch out of whitespace mode.
                    builder.setCharAt(i, Character.toTitleCase(c));
                    space = false;
                }
            } else if (Character.isWhitespace(c)) {
                space = true;
            } else {
                builder.setCharAt(i, Character.toLowerCase(c));
            }
        }
        return builder.toString();
    }

    /**
     * Maps a sensor display name to its icon by exact, case-sensitive match, with a fallback for
     * everything else.
     */
    private static int getDrawable(String name) {
        switch (name) {
            case "AC":
                return R.drawable.ac_on;
            case "DOOR":
                return R.drawable.ic_door;
            case "BATT":
                return R.drawable.battery_charge_on;
            case "GSM LEVEL":
                return R.drawable.gsm_signal;
            case "GPS LEVEL":
                return R.drawable.ic_gps;
            case "ENGINE HOURS":
                return R.drawable.vehicle_info_engine_hours;
            case "IGNITION":
                return R.drawable.ic_ignition;
            case "EXTERNAL VOLTAGE":
                return R.drawable.external_voltage;
            case "FUEL":
                return R.drawable.fuel_cost;
            case "OIL CHANGE":
                return R.drawable.ic_oil_change;
            case "SERVICE DUE":
                return R.drawable.ic_service_due;
            case "TYRE PRESSURE":
                return R.drawable.ic_tyre_pressure;
            case "TEMPERATURE":
                return R.drawable.temperature;
            default:
                return R.drawable.default_sensor;
        }
    }

    /**
     * Steps back one day at a time from now until Monday, which takes at most six steps. On a
     * Monday it returns now itself. The time of day is kept, and the callers use only the date
     * fields.
     */
    private static Date getWeekStartDate() {
        Calendar cal = Calendar.getInstance();
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            cal.add(Calendar.DATE, -1); //Subtract 1 day until Monday.
        }
        return cal.getTime();
    }

    /**
     * Builds the yyyy-MM-dd range for a filter choice: 0 is the last hour with real times, 1 is
     * today, 2 is yesterday, 3 is two days ago, 4 is three days ago, 5 is this week, 6 is last
     * week, 7 is this month and 8 is last month. The day ranges end at midnight after the chosen
     * day, and any other choice returns an empty model.
     */
    public static DatesModel getFilteredDates(int choice) {
        Calendar now = Calendar.getInstance();
        DecimalFormat df = new DecimalFormat("00");

        DatesModel datesModel = new DatesModel();
        switch (choice) {
            case 0:
                // The end is the current moment, down to the second.
                datesModel.setEndDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)),
                        df.format(now.get(Calendar.MONTH) + 1), df.format(now.get(Calendar.DAY_OF_MONTH))));

                // Calendar.HOUR_OF_DAY is the 24-hour field, 0 to 23.
                datesModel.setEndTime(df.format(now.get(Calendar.HOUR_OF_DAY)) + ":" + df.format(now.get(Calendar.MINUTE)) + ":" + df.format(now.get(Calendar.SECOND)));

                // The start date and time are both taken after the shift, so just after midnight
                // the range starts on the previous day.
                now.add(Calendar.HOUR_OF_DAY, -1);
                datesModel.setStartDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)),
                        df.format(now.get(Calendar.MONTH) + 1), df.format(now.get(Calendar.DAY_OF_MONTH))));
                datesModel.setStartTime(df.format(now.get(Calendar.HOUR_OF_DAY)) + ":" + df.format(now.get(Calendar.MINUTE)) + ":" + df.format(now.get(Calendar.SECOND)));
                break;
            case 1:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setStartDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)),
                        df.format(now.get(Calendar.MONTH) + 1), df.format(now.get(Calendar.DAY_OF_MONTH))));
                // The end is midnight after today, so the range covers today.
                now.add(Calendar.DAY_OF_MONTH, 1);
                datesModel.setEndDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)),
                        df.format(now.get(Calendar.MONTH) + 1), df.format(now.get(Calendar.DAY_OF_MONTH))));
                break;
            case 2:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setEndDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)),
                        df.format(now.get(Calendar.MONTH) + 1), df.format(now.get(Calendar.DAY_OF_MONTH))));
                // The end is midnight today and the start is midnight yesterday, which covers
                // yesterday.
                now.add(Calendar.DAY_OF_MONTH, -1);
                datesModel.setStartDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)),
                        df.format(now.get(Calendar.MONTH) + 1), df.format(now.get(Calendar.DAY_OF_MONTH))));
                break;
            case 3:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);

                // Both dates shift back one further day, covering the day before yesterday.
                now.add(Calendar.DAY_OF_MONTH, -1);

                datesModel.setEndDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)),
                        df.format(now.get(Calendar.MONTH) + 1), df.format(now.get(Calendar.DAY_OF_MONTH))));
                now.add(Calendar.DAY_OF_MONTH, -1);
                datesModel.setStartDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)),
                        df.format(now.get(Calendar.MONTH) + 1), df.format(now.get(Calendar.DAY_OF_MONTH))));
                break;
            case 4:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);

                // The end is two days back and the start three days back, covering the single day
                // three days ago.
                now.add(Calendar.DAY_OF_MONTH, -2);

                datesModel.setEndDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)),
                        df.format(now.get(Calendar.MONTH) + 1), df.format(now.get(Calendar.DAY_OF_MONTH))));
                now.add(Calendar.DAY_OF_MONTH, -1);
                datesModel.setStartDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)),
                        df.format(now.get(Calendar.MONTH) + 1), df.format(now.get(Calendar.DAY_OF_MONTH))));
                break;
            case 5:
                Date weekStartDate = getWeekStartDate();
                Calendar cStart = Calendar.getInstance();
                cStart.setTime(weekStartDate);
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                // End dates are exclusive, so the range runs to tomorrow to take in today.
                now.add(Calendar.DAY_OF_MONTH, 1);
                datesModel.setEndDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)), df.format(now.get(Calendar.MONTH) + 1),
                        df.format(now.get(Calendar.DAY_OF_MONTH))));
                datesModel.setStartDate(String.format("%s-%s-%s", String.valueOf(cStart.get(Calendar.YEAR)), df.format(cStart.get(Calendar.MONTH) + 1),
                        df.format(cStart.get(Calendar.DAY_OF_MONTH))));
                break;
            case 6:
                weekStartDate = getWeekStartDate();
                cStart = Calendar.getInstance();
                cStart.setTime(weekStartDate);
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                // This matches choice 1 of getGraphFilteredDates, running from the previous Monday
                // up to this Monday.
                datesModel.setStartDate(Trackme2Helper.addDays(weekStartDate, -7));
                datesModel.setEndDate(String.format("%s-%s-%s", String.valueOf(cStart.get(Calendar.YEAR)), df.format(cStart.get(Calendar.MONTH) + 1),
                        df.format(cStart.get(Calendar.DAY_OF_MONTH))));
                break;
            case 7:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setStartDate(String.format("%s-%s-01", String.valueOf(now.get(Calendar.YEAR)), df.format(now.get(Calendar.MONTH) + 1)));
                now.add(Calendar.DAY_OF_MONTH, 1);
                datesModel.setEndDate(String.format("%s-%s-%s", String.valueOf(now.get(Calendar.YEAR)), df.format(now.get(Calendar.MONTH) + 1), df.format(now.get(Calendar.DAY_OF_MONTH))));
                break;
            case 8:
                datesModel.setEndTime(ZERO_TIME);
                datesModel.setStartTime(ZERO_TIME);
                datesModel.setEndDate(String.format("%s-%s-01", String.valueOf(now.get(Calendar.YEAR)), df.format(now.get(Calendar.MONTH) + 1)));
                // The start is the first of the previous month, built the same way as choice 3 of
                // getGraphFilteredDates.
                datesModel.setStartDate(Trackme2Helper.addMonth(now.getTime(), -1).substring(0, 8).concat("01"));
                break;
        }

        return datesModel;
    }

    /**
     * Shows a popup menu anchored to the button. Picking a map type tells listener the type name
     * and then switches googleMap to that type.
     */
    public static void makePopupMap(Context context, FloatingActionButton map_options_btn, GoogleMap googleMap, OnDataLoadedListener listener) {
        PopupMenu popup = new PopupMenu(context, map_options_btn);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.menu_map, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.satellite:
                        // The listener is called before the map type changes, so it sees the new
                        // name while the old type is still showing.
                        listener.onSuccess("satellite");
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case R.id.hybrid:
                        listener.onSuccess("hybrid");
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    case R.id.normal:
                        listener.onSuccess("normal");
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case R.id.terrain:
                        listener.onSuccess("terrain");
                        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                }
                // Returning true marks every click as handled, including ids that match no case
                // and change nothing.
                return true;
            }
        });

        popup.show();//showing popup menu
    }

    /**
     * Draws a map marker into a new ARGB_8888 bitmap. The layout is inflated off screen, the icon
     * and label are set, and the label's border and text are tinted by the status. The view is
     * then measured, laid out and drawn onto a Canvas at its natural size.
     */
    public static Bitmap createBitmapFromLayoutWithText(String text, boolean visibility, String ctype, int resource) {
        Context context = Application.getApp();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout customMarkerView = new RelativeLayout(context);
        inflater.inflate(R.layout.layout_with_text, customMarkerView, true);
        TextView textView = customMarkerView.findViewById(R.id.textView);
        if(visibility) {
            textView.setVisibility(View.VISIBLE);
        }else{
            textView.setVisibility(View.GONE);
        }
        textView.setText(text);
        ImageView marker_img = customMarkerView.findViewById(R.id.marker_img);
        // The label's background in layout_with_text must be a GradientDrawable, or this cast
        // throws ClassCastException.
        GradientDrawable gd = (GradientDrawable)textView.getBackground();
        marker_img.setImageDrawable(ContextCompat.getDrawable(context, resource));

        int color;
        // "m", "i" and "off" have their own colours, and any other status gets the stopped colour.
        switch (ctype){
            case "m":
                color = ContextCompat.getColor(Application.getApp(), R.color.colorMoving);
                break;
            case "i":
                color = ContextCompat.getColor(Application.getApp(), R.color.colorIdle);
                break;
            case "off":
                color = ContextCompat.getColor(Application.getApp(), R.color.colorOffline);
                break;
            default:
                color = ContextCompat.getColor(Application.getApp(), R.color.colorStopped);
        }
        // The stroke width is 2 pixels, not dp.
        gd.setStroke(2, color);

        textView.setTextColor(color);
        customMarkerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // UNSPECIFIED lets the view take its content size. Without measure and layout the view has
        // zero size, and createBitmap would fail.
        customMarkerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        customMarkerView.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Checks whether the device's location settings meet a high-accuracy request, and performs
     * button's click if they do. If the user must change a setting, the system dialog is started
     * on context, which must be an Activity.
     */
    public static void locationSettingsRequest(final Context context, final View button) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval is 30 s and the fastest interval is 5 s, both in milliseconds.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // setAlwaysShow asks for the resolution dialog to be offered in every case where a
        // resolution is possible.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        // The callback is set only on API 22 or later, so on older versions the button is not
        // clicked from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult settingsResult) {
                    // The client was needed only for this one check, so it is disconnected as soon
                    // as the result arrives.
                    googleApiClient.disconnect();
                    final Status status = settingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // callOnClick runs the button's own listener, which continues the flow
                            // the user started.
                            button.callOnClick();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Ask the user to enable location; the outcome arrives in onActivityResult().
                                status.startResolutionForResult((Activity) context, 20001);
                            } catch (IntentSender.SendIntentException e) {
                                // the resolution dialog could not be shown
                            }
                            break;
                    }
                }
            });
        }
    }

    public static String addressfilter(String address) {
        // replace escaped unicode sequences (backslash, 'u', four hex digits) with their characters
        int pos = address.indexOf("\\u");
        while (pos > -1 && pos <= address.length() - 6) {
            int icode = Integer.parseInt(address.substring(pos + 2, pos + 6), 16);
            // Each replacement shortens the string by five characters, from the six of the escape
            // to the single decoded character.
            address = address.substring(0, pos) + (char) icode + address.substring(pos + 6);
            pos = address.indexOf("\\u");
        }

        return address;
    }

    /**
     * Passes the vehicle fields to the bottom sheet and shows it. context must be a
     * FragmentActivity, and any exception, including a failed cast, is printed and reported to
     * Crashlytics instead of propagating.
     */
    public void showBottomSheetDialogFragment(String name, String lat, String lng, String imei, String speed, VehicleBottomSheetFragment bottomSheetFragment, Context context) {
        try {
            bottomSheetFragment.sendData(name, lat, lng, imei, speed);
            bottomSheetFragment.show(((FragmentActivity) context).getSupportFragmentManager(), bottomSheetFragment.getTag());
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
