/*
 * Signs the user in with email and password, stores the session and opens the main screen. The
 * login button validates both fields, shows the progress spinner and runs UserLoginTask; its
 * Response callback reads the body text, where "LOGIN_TRACKING" means success and the cookies are
 * flattened into one string for openNewScreen. openNewScreen always first downloads a logo image
 * into the app's files directory, then on the main thread either saves cookie, credentials and a
 * logged-in flag and starts MainActivity, or on "ERROR_USERNAME_PASSWORD_INCORRECT" overwrites
 * them with "not_set" values and marks the password field. The screen also has a show-password
 * toggle, a browser link for recovery and a contact screen; storage permission is requested at
 * creation through EasyPermissions.
 */
package com.solrovel.gps.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovel.gps.R;
import com.solrovel.gps.asyncktask.UserLoginTask;
import com.solrovel.gps.callbacks.OnAsyncTaskFinishedListener;
import com.solrovel.gps.sharedPrefs.LoginSettings;
import com.solrovel.gps.sharedPrefs.MainPrefs;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

import pub.devrel.easypermissions.EasyPermissions;

public class LoginActivity extends AppCompatActivity  {

    private static final String TAG = "LoginActivity";

    // UI references.
    private EditText mEmailView;
    private CheckBox recoverPswdCheckBox;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    private LoginSettings loginSettings;
    private MainPrefs mainPrefs;
    /**
     * Kept from the last login tap so onPostExecute can save them once the login succeeds.
     */
    private String email,password;
    private ImageButton showPswdImageButton;
    /**
     * Toggled by the eye button; starts false, matching the masked password field.
     */
    private boolean isPswdShown = false;

    private Context context;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        mainPrefs = new MainPrefs(context,"main_pref");
        loginSettings = new LoginSettings(context);
        // Runs before setContentView; the result for this request code comes back through
        // onRequestPermissionsResult.
        EasyPermissions.requestPermissions(this,"Permission Required",9999, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setContentView(R.layout.activity_login);
        // Set up the login form.
        mEmailView = findViewById(R.id.email);
        recoverPswdCheckBox = findViewById(R.id.recover_pswd_check_box);
        mPasswordView = findViewById(R.id.password);
        showPswdImageButton = findViewById(R.id.show_pswd_img_btn);
        showPswdImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPswdShown = !isPswdShown;
                if(isPswdShown){
                    // A null transformation shows plain text; a new PasswordTransformationMethod
                    // masks it again.
                    mPasswordView.setTransformationMethod(null);
                }else{
                    mPasswordView.setTransformationMethod(new PasswordTransformationMethod());
                }
                }
        });
        recoverPswdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox acts as a one-shot button: it opens the browser and then unchecks
                // itself, and that second change arrives with isChecked false and does nothing.
                if (isChecked) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fleetsite.example/"));
                    startActivity(browserIntent);
                    recoverPswdCheckBox.setChecked(false);
                }
            }
        });
        LinearLayout contactUsButton = findViewById(R.id.contact_us);
        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ContactUsActivity.class);
                startActivity(intent);
            }
        });
        TextView loginButton = findViewById(R.id.email_sign_in_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks run before giving up so both fields can show their errors at once.
                boolean failFlag = false;
                email = mEmailView.getText().toString();
                password = mPasswordView.getText().toString();
                if (email.isEmpty()) {
                    mEmailView.setError(getString(R.string.error_field_required));
                    failFlag = true;
                }

                if (password.isEmpty()) {
                    mPasswordView.setError(getString(R.string.error_invalid_password));
                    failFlag = true;
                }
                if (!failFlag) {
                    showProgress(true);
                    // Only the Response and int-error callbacks act; the other callbacks are left
                    // empty.
                    new UserLoginTask(email, password, new OnAsyncTaskFinishedListener() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {

                        }

                        @Override
                        public void onSuccess(Connection.Response data) {
                            // Any body other than the two known strings only hides the progress,
                            // with no message.
                            if (data.body().equals("LOGIN_TRACKING")) {
                                Map<String, String> loginCookieMap = data.cookies();
                                String cookie_text = loginCookieMap.toString();
                                // Map.toString gives "{a=1, b=2}" and the subsequence drops the
                                // braces, leaving "a=1, b=2"; an empty map gives "{}", which
                                // becomes "".
                                cookie_text = (String) cookie_text.subSequence(1, cookie_text.length() - 1);
                                openNewScreen(data.body(), cookie_text);

                            } else if (data.body().equals("ERROR_USERNAME_PASSWORD_INCORRECT")) {
                                openNewScreen(data.body(), "");
                            }
                            // The form comes back before openNewScreen's download finishes, since
                            // that task runs asynchronously.
                            showProgress(false);

                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(String errorTag) {

                        }

                        @Override
                        public void onError(int errorStringID) {
                            // The resource id is resolved to its text and shown on the password
                            // field.
                            mPasswordView.setError(context.getString(errorStringID));
                            mPasswordView.requestFocus();
                            showProgress(false);
                        }
                    }).execute();
                }
            }
        });

        mLoginFormView = findViewById(R.id.email_login_form);
        mProgressView = findViewById(R.id.login_progress);
    }


    private void openNewScreen(String loginStatus, String cookie_text) {
        new AsyncTask<Boolean, Void, Boolean>()
        {

            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Boolean... params)
            {
                Connection.Response resultImageResponse = null;
                try {
                    // ignoreContentType lets Jsoup accept an image response, which it otherwise
                    // rejects as non-text; the timeout is in milliseconds.
                    resultImageResponse = Jsoup.connect("http://cdn.fleetsite.example/uploads/brand_logo.png").timeout(99999).ignoreContentType(true).execute();

                    String path = getApplicationContext().getFilesDir().getPath();
                    // Overwrites logo.png in the app's private files directory on each login
                    // attempt.
                    FileOutputStream out = new FileOutputStream(new File(path, "logo.png"));
                    out.write(resultImageResponse.bodyAsBytes());
                    out.close();
                } catch (Exception e) {
                    // the logo is optional: a login goes on without it
                    e.printStackTrace();
                }
                // Always true, so onPostExecute branches only on loginStatus, whether or not the
                // download worked.
                return true;

            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                if(result) {
                    // onPostExecute runs on the main thread, so it can save preferences, touch
                    // views and start MainActivity.
                    if (loginStatus.equals("LOGIN_TRACKING")) {
                        loginSettings.putCookie_var(cookie_text);
                        loginSettings.setEMAIL(email);
                        loginSettings.setPSWD(password);
                        loginSettings.setSITECODE("");
                        mainPrefs.setData("is_logged_in","true");
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    } else if (loginStatus.equals("ERROR_USERNAME_PASSWORD_INCORRECT")) {
                        // Replaces any saved cookie, email and password with "not_set" markers
                        // after a rejected login.
                        loginSettings.putCookie_var(", not_set=not_set");
                        loginSettings.setEMAIL("not_set");
                        loginSettings.setPSWD("not_set");
                        mPasswordView.setError(getString(R.string.check_details));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * true hides the form and shows the spinner; false does the reverse, each fading over the
     * platform's short animation time.
     */
    private void showProgress(final boolean show) {
        // Fade the login form and the progress spinner in or out.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the fade ends, so the final state holds after
        // the animation.
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0f :  1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1f : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
        });

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
