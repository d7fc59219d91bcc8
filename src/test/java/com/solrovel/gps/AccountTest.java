package com.solrovel.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.fleetsite.example/renew", intent.getDataString());
    }

    private String changePassword(MainActivity activity, String oldPassword) throws Exception {
        Dialog expiry = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.change_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != expiry);
        ((EditText) dialog.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.new_password)).setText("new-secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passwordChangesWithTheRightOldPassword() throws Exception {
        assertEquals("Password changed", changePassword(openMain(), StandIn.PASSWORD));
    }

    @Test
    public void wrongOldPasswordShowsTheServersError() throws Exception {
        assertEquals("ERROR: the old password is incorrect", changePassword(openMain(), "wrong"));
    }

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
        StandIn.waitFor(() -> !new com.solrovel.gps.sharedPrefs.MainPrefs(main, "fn_settings").getData("imei").isEmpty());
        LogComplaint activity = Robolectric.buildActivity(LogComplaint.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals(5, ((Spinner) activity.findViewById(R.id.imeiSpinner)).getCount());
        ((EditText) activity.findViewById(R.id.mobileEditText)).setText("0791234567");
        activity.findViewById(R.id.submitButton).performClick();
        StandIn.waitFor(() -> findText(root, "Fill all the field") != null);
        ((EditText) activity.findViewById(R.id.bodyEditText)).setText("GPS shows a wrong position");
        activity.findViewById(R.id.submitButton).performClick();
        RecyclerView list = activity.findViewById(R.id.complaintRecyclerView);
        StandIn.waitFor(() -> findText(root, "Problem Submitted") != null && list.getAdapter() != null && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("T1001", ((TextView) row.findViewById(R.id.ticketTextView)).getText().toString());
        assertEquals("Open", ((TextView) row.findViewById(R.id.statusTextView)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.problemTextView)).getText().toString().contains("GPS shows a wrong position"));
    }

    @Test
    public void contactUsShowsLinks() {
        ContactUsActivity activity = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        URLSpan[] spans = ((TextView) activity.findViewById(R.id.contact_email)).getUrls();
        assertEquals("mailto:support@fleetsite.example", spans[0].getURL());
        assertEquals(1, ((TextView) activity.findViewById(R.id.contact_phone)).getUrls().length);
        assertEquals(1, ((TextView) activity.findViewById(R.id.contact_web)).getUrls().length);
    }
}
