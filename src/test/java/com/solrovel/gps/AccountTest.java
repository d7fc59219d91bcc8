/*
 * Drives MainActivity, LogComplaint and ContactUsActivity under Robolectric, with the StandIn rule
 * in place for each test, and checks what the user sees: dialogs, toasts, list rows and link
 * spans. Background work runs on real threads, so each step polls with StandIn.waitFor and idles
 * the main looper before reading views. openMain, changeSettings and rowsOnceFetched bundle the
 * steps that several tests repeat.
 */
package com.solrovel.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solrovel.gps.activities.ContactUsActivity;
import com.solrovel.gps.activities.LogComplaint;
import com.solrovel.gps.activities.MainActivity;
import com.solrovel.gps.sharedPrefs.LoginSettings;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.jsoup.Jsoup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Returns only once some dialog exists. Callers treat that latest dialog as the expiry notice.
     */
    private MainActivity openMain() throws Exception {
        StandIn.logIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    @Test
    public void vehiclesExpiringWithinAMonthAreShownWithTheRenewalAddress() throws Exception {
        MainActivity activity = openMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Expiring within 30 days: Van 2", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().trim());
        // The positive button must start an activity whose data is the renewal address. Idling the
        // main looper first lets any work posted by the click run before the started intent is
        // read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.fleetsite.example/renew", intent.getDataString());
    }

    /**
     * Keeps the expiry dialog so the assertion can prove the menu opened a new dialog. An empty
     * string leaves that field blank. Returns the text of the first toast that appears after
     * saving, which is the only outcome checked.
     */
    private String changeSettings(MainActivity activity, String oldPassword, String newPassword, String timeZone) throws Exception {
        Dialog expiry = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.change_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != expiry);
        ((EditText) dialog.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.time_zone)).setText(timeZone);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passwordChangesWithTheRightOldPassword() throws Exception {
        MainActivity activity = openMain();
        StandIn.refusePlainHttp();
        assertEquals("Password changed", changeSettings(activity, StandIn.PASSWORD, "new-secret", ""));
    }

    @Test
    public void wrongOldPasswordShowsTheServersError() throws Exception {
        // The refusal must come back as this exact toast text, prefix included.
        assertEquals("ERROR: the old password is incorrect", changeSettings(openMain(), "wrong", "new-secret", ""));
    }

    @Test
    public void aTimeZoneAloneIsSavedAndSaysSo() throws Exception {
        MainActivity activity = openMain();
        // Blank password fields with a time zone must give "Settings saved", not "Password
        // changed". The follow-up load sends the stored session cookies, parsed by getCookie_var,
        // and reads the saved timezone back.
        assertEquals("Settings saved", changeSettings(activity, "", "", "-3 hour"));
        String settings = Jsoup.connect("http://gps-tracker.example/func/fn_settings.php").data("cmd", "load_user_data")
                .cookies(new LoginSettings(activity).getCookie_var()).post().text();
        assertEquals("-3 hour", new JSONObject(settings).getString("timezone"));
    }

    /**
     * Depth-first search that returns the first TextView whose whole text matches, or null. It
     * finds messages shown inside the layout rather than as toasts.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void complaintIsSubmittedAndListedAndAnEmptyOneIsRefused() throws Exception {
        MainActivity main = openMain();
        shadowOf(main).clickMenuItem(R.id.log_complaint);
        assertEquals(LogComplaint.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The menu only starts LogComplaint, and the test builds that activity itself. Before
        // doing so, it waits until the fn_settings store holds a non-empty imei; the spinner is
        // then expected to hold five entries.
        StandIn.waitFor(() -> !new com.solrovel.gps.sharedPrefs.MainPrefs(main, "fn_settings").getData("imei").isEmpty());
        LogComplaint activity = Robolectric.buildActivity(LogComplaint.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals(5, ((Spinner) activity.findViewById(R.id.imeiSpinner)).getCount());
        ((EditText) activity.findViewById(R.id.mobileEditText)).setText("0791234567");
        activity.findViewById(R.id.submitButton).performClick();
        // A complaint with an empty body is refused with the inline "Fill all the field" text, and
        // the stored complaint list stays an empty JSON array.
        StandIn.waitFor(() -> findText(root, "Fill all the field") != null);
        assertEquals("[]", new com.solrovel.gps.sharedPrefs.MainPrefs(activity, "complaint_key").getData("complaint_key"));
        ((EditText) activity.findViewById(R.id.bodyEditText)).setText("GPS shows a wrong position");
        activity.findViewById(R.id.submitButton).performClick();
        RecyclerView list = activity.findViewById(R.id.complaintRecyclerView);
        // After the first submission, exactly one row appears, showing ticket T1001, status Open
        // and the body text.
        assertEquals(1, rowsOnceFetched(list, 1));
        assertTrue(findText(root, "Problem Submitted") != null);
        View row = list.getChildAt(0);
        assertEquals("T1001", ((TextView) row.findViewById(R.id.ticketTextView)).getText().toString());
        assertEquals("Open", ((TextView) row.findViewById(R.id.statusTextView)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.problemTextView)).getText().toString().contains("GPS shows a wrong position"));
        // a second complaint from the same number: each ticket is listed once, also on a reopened screen
        ((EditText) activity.findViewById(R.id.bodyEditText)).setText("No signal");
        activity.findViewById(R.id.submitButton).performClick();
        // Two submissions must give exactly two rows, not repeats, and a newly built LogComplaint
        // must list the same two.
        assertEquals(2, rowsOnceFetched(list, 2));
        LogComplaint reopened = Robolectric.buildActivity(LogComplaint.class).setup().get();
        assertEquals(2, rowsOnceFetched(reopened.findViewById(R.id.complaintRecyclerView), 2));
    }

    @Test
    public void complaintWithoutStoredVehiclesIsSubmitted() throws Exception {
        StandIn.refusePlainHttp();
        // With no openMain, there is no login and no stored imei, yet the complaint is still
        // submitted and listed.
        LogComplaint activity = Robolectric.buildActivity(LogComplaint.class).setup().get();
        ((EditText) activity.findViewById(R.id.mobileEditText)).setText("0790000000");
        ((EditText) activity.findViewById(R.id.bodyEditText)).setText("No vehicles listed");
        activity.findViewById(R.id.submitButton).performClick();
        assertEquals(1, rowsOnceFetched(activity.findViewById(R.id.complaintRecyclerView), 1));
    }

    /** Waits until the list shows at least the given rows and no fetch is still running, then counts them. */
    private static int rowsOnceFetched(RecyclerView list, int atLeast) throws Exception {
        // Reads the active and queued counts of the shared AsyncTask pool, because the item count
        // alone can be reached while a later fetch could still change the list.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= atLeast
                && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // Runs the updates that finished tasks posted to the main thread before the rows are
        // counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.getAdapter().getItemCount();
    }

    @Test
    public void contactUsShowsLinks() {
        ContactUsActivity activity = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // The e-mail line must carry a mailto link, and the phone and web lines one link each.
        URLSpan[] spans = ((TextView) activity.findViewById(R.id.contact_email)).getUrls();
        assertEquals("mailto:support@fleetsite.example", spans[0].getURL());
        assertEquals(1, ((TextView) activity.findViewById(R.id.contact_phone)).getUrls().length);
        assertEquals(1, ((TextView) activity.findViewById(R.id.contact_web)).getUrls().length);
    }
}
