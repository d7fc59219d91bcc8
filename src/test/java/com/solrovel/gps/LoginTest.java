/*
 * Exercises LoginActivity against StubServer through the StandIn rule. signIn() builds the screen,
 * types the two fields and clicks sign-in; because the login runs in the background, tests then
 * poll with StandIn.waitFor until the activity finishes or the password field shows an error. A
 * good login is checked through what it leaves behind: the session cookie and password in
 * LoginSettings, is_logged_in in MainPrefs and the logo file in the app's files directory. The
 * other tests check which error string lands on which field and that the screen stays open.
 */
package com.solrovel.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.solrovel.gps.activities.LoginActivity;
import com.solrovel.gps.activities.MainActivity;
import com.solrovel.gps.sharedPrefs.LoginSettings;
import com.solrovel.gps.sharedPrefs.MainPrefs;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Returns right after the click; any server result arrives later.
     */
    private LoginActivity signIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return activity;
    }

    @Test
    public void validCredentialsOpenTheVehiclesWithTheSessionSaved() throws Exception {
        LoginActivity activity = signIn(StandIn.EMAIL, StandIn.PASSWORD);
        // ShadowActivity records started intents, so the MainActivity launch can still be read
        // after the wait.
        ShadowActivity shadow = shadowOf(activity);
        StandIn.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        LoginSettings loginSettings = new LoginSettings(activity);
        // PHPSESSID is the cookie StubServer sets on a correct login.
        assertTrue(loginSettings.getCookie_var().containsKey("PHPSESSID"));
        assertEquals(StandIn.PASSWORD, loginSettings.getPSWD());
        assertEquals("true", new MainPrefs(activity, "main_pref").getData("is_logged_in"));
        // StubServer answers the logo request with brand_logo.png from stubs/data, so a non-empty
        // file means the download was written.
        assertTrue(new File(activity.getFilesDir(), "logo.png").length() > 0);
    }

    @Test
    public void aLogoThatCannotBeSavedStillLogsIn() throws Exception {
        // A directory now sits at the logo's path, so writing the file there fails; the login must
        // still complete.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "logo.png").mkdirs();
        LoginActivity activity = signIn(StandIn.EMAIL, StandIn.PASSWORD);
        StandIn.waitFor(activity::isFinishing);
        assertEquals("true", new MainPrefs(activity, "main_pref").getData("is_logged_in"));
    }

    @Test
    public void wrongPasswordShowsCheckDetailsAndStays() throws Exception {
        LoginActivity activity = signIn(StandIn.EMAIL, "wrong");
        EditText password = activity.findViewById(R.id.password);
        StandIn.waitFor(() -> password.getError() != null);
        assertEquals(activity.getString(R.string.check_details), password.getError().toString());
        assertFalse(activity.isFinishing());
        // No session cookie is saved when StubServer refuses the password.
        assertFalse(new LoginSettings(activity).getCookie_var().containsKey("PHPSESSID"));
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndSendNothing() {
        // The errors are checked straight after the click without idling the looper, so the click
        // handler must set them at once, and the login form must stay visible.
        LoginActivity activity = signIn("", "");
        assertEquals(activity.getString(R.string.error_field_required),
                ((EditText) activity.findViewById(R.id.email)).getError().toString());
        assertEquals(activity.getString(R.string.error_invalid_password),
                ((EditText) activity.findViewById(R.id.password)).getError().toString());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.email_login_form).getVisibility());
    }

    @Test
    public void noServerGivesTheNetworkError() throws Exception {
        // Closing StubServer's proxy port makes the connection fail, which must surface as
        // error_network on the password field.
        standIn.server.stop();
        LoginActivity activity = signIn(StandIn.EMAIL, StandIn.PASSWORD);
        EditText password = activity.findViewById(R.id.password);
        StandIn.waitFor(() -> password.getError() != null);
        assertEquals(activity.getString(R.string.error_network), password.getError().toString());
    }

    @Test
    public void eyeButtonShowsAndHidesThePassword() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = activity.findViewById(R.id.password);
        // The first tap clears the transformation method so the text shows; the second restores
        // PasswordTransformationMethod.
        activity.findViewById(R.id.show_pswd_img_btn).performClick();
        assertNull(password.getTransformationMethod());
        activity.findViewById(R.id.show_pswd_img_btn).performClick();
        assertTrue(password.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        activity.findViewById(R.id.contact_us).performClick();
        assertEquals("com.solrovel.gps.activities.ContactUsActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((android.widget.CheckBox) activity.findViewById(R.id.recover_pswd_check_box)).setChecked(true);
        // getNextStartedActivity hands out started intents in order, so with the ContactUsActivity
        // intent already taken above, this is the one the checkbox started.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }
}
