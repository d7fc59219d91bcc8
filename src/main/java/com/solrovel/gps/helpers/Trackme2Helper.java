/*
 * Static helpers for splitting a string at its first digit, decoding literal backslash-u escapes,
 * judging colour brightness, shifting and comparing yyyy-MM-dd dates, requesting storage
 * permission and signing out, plus one instance method that fills and shows a vehicle bottom
 * sheet. The methods share no state except the log tag. signout and isStoragePermissionGranted
 * cast the given context to Activity, and showBottomSheetDialogFragment casts it to
 * FragmentActivity.
 */
package com.solrovel.gps.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solrovel.gps.activities.LoginActivity;
import com.solrovel.gps.fragments.VehicleBottomSheetFragment;
import com.solrovel.gps.sharedPrefs.LoginSettings;
import com.solrovel.gps.sharedPrefs.MainPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Trackme2Helper {
    private static final String TAG = "Trackme2Helper";
    /**
     * Splits the input before its first digit: for example "AB12C" gives ["AB", "12C"]. With no
     * digit, the postfix is empty. An empty input gives two empty strings.
     */
    public static String[] formatString(String input) {
        StringBuilder prefix = new StringBuilder();
        StringBuilder postfix = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            String c = String.valueOf(input.charAt(i));
            if (c.matches("\\d")){
                postfix.append(input.substring(i));
                break;
            }else {
                prefix.append(c);
            }
        }
        return new String[]{prefix.toString(), postfix.toString()};
    }

    /**
     * The topic unsubscribe runs asynchronously, and its listener only logs, so the rest of the
     * sign-out goes ahead without waiting for it.
     */
    public static void signout(Context context){
        final LoginSettings loginSettings = new LoginSettings(context);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(loginSettings.getEmailForNotification()).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "Successfully unsubscribed onSuccess() called with: aVoid = [" + loginSettings.getEmailForNotification() + "]");
            }
        });
        MainPrefs prefs = new MainPrefs(context, "main_pref");
        MainPrefs settingPrefs = new MainPrefs(context, "fn_settings");
        MainPrefs trackerPrefs = new MainPrefs(context, "fn_objects");
        prefs.clearAll();
        settingPrefs.clearAll();
        trackerPrefs.clearAll();
        // Written after the three clears so that clearing does not wipe the logged-out flag.
        prefs.setData("is_logged_in", "false");
        // Throws ClassCastException if the context is not an Activity.
        Activity homeActivity = (Activity) context;
        homeActivity.finish();
        // finishAffinity also closes the activities below this one in the task, so back cannot
        // return to them once the login screen starts.
        homeActivity.finishAffinity();
        Intent intent = new Intent(context,LoginActivity.class);
        context.startActivity(intent);
    }

    public static String addressfilter(String address) {
        int next;
        int  fromIndex = address.indexOf("\\u");
        // Continues only while a full six-char escape fits, so an escape cut off at the end of the
        // string stops the loop and stays as it is.
        while (fromIndex > -1 && fromIndex <= (address.length() - 6)) {
            next = Integer.parseInt(address.substring(fromIndex + 2, fromIndex + 6), 16);
            address = address.substring(0, fromIndex) + ((char) next) + address.substring(fromIndex + 6);
            fromIndex = address.indexOf("\\u");
        }
        return address;
    }

    public static boolean isColorLight(int color) {
        // Weighted luminance: white gives darkness 0 and black gives 1. Colours with luminance
        // above one half count as light.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // For example, pure red gives darkness 1 - 0.299 = 0.701, so it is not light. Pure green
        // gives 0.413, so it is light.
        return darkness < 0.5;
    }

    /**
     * Uses the default time zone. A negative count moves backwards.
     */
    public static String addDays(Date date, int days){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }
    /**
     * Calendar clamps the day of the month, so day 31 moved into a 30-day month becomes day 30.
     */
    public static String addMonth(Date date, int months){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }
    /**
     * Returns nothing. On API levels below 23 it does nothing. Otherwise it asks for permission
     * with request code 1, and the answer arrives in the activity's permission-result callback.
     */
    public static void isStoragePermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                ActivityCompat.requestPermissions((Activity)context,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }
    /**
     * Gives the absolute count of whole days between midnight of the parsed date and now,
     * truncated. For example, 2 days and 5 hours apart gives 2. A parse failure also returns 0,
     * the same as a date less than a day away.
     */
    public static long compareDates(String d1)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);

        long difference = 0;
        try {
            Date date1= sdf.parse(d1);
            Date currentTime = Calendar.getInstance().getTime();
            difference = date1.getTime() - currentTime.getTime();
            difference = Math.abs(TimeUnit.MILLISECONDS.toDays(difference));

        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        return difference;
    }
    /**
     * sendData runs before show so the fragment already holds the values. Any exception, such as a
     * context that is not a FragmentActivity, is logged and reported to Crashlytics instead of
     * being thrown.
     */
    public void showBottomSheetDialogFragment(String name,String lat, String lng, String imei, String speed,VehicleBottomSheetFragment bottomSheetDialogFragment, Context context) {
        try {
            bottomSheetDialogFragment.sendData(name, lat, lng, imei, speed);
            bottomSheetDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
