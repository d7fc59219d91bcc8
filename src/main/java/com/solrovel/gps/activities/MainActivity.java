/*
 * The start screen after login. It sends users who are not logged in to LoginActivity, shows the
 * vehicle list, subscribes to notifications and loads settings. It checks for devices whose
 * subscription is expiring and offers a renewal link for them. While the screen is resumed, a
 * main-looper refresher runs FetchFnObject at once and then every REFRESH_MILLIS. After each
 * answer a local "FN_OBJECT_FETCHED" broadcast carries isSuccess. The menu opens the complaint
 * form, a change-password dialog, or sign-out.
 */
package com.solrovel.gps.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solrovel.gps.R;
import com.solrovel.gps.asyncktask.ChangeSettingsTask;
import com.solrovel.gps.asyncktask.CheckExpiryTask;
import com.solrovel.gps.asyncktask.FetchFnObject;
import com.solrovel.gps.asyncktask.FetchFnSettings;
import com.solrovel.gps.callbacks.OnDataLoadedListener;
import com.solrovel.gps.callbacks.OnExpiredDevicesCheckedListener;
import com.solrovel.gps.callbacks.OnSettingsChanged;
import com.solrovel.gps.fragments.VehicleListFragment;
import com.solrovel.gps.helpers.Trackme2Helper;
import com.solrovel.gps.sharedPrefs.LoginSettings;
import com.solrovel.gps.sharedPrefs.MainPrefs;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity {

    /**
     * Ten seconds between object fetches.
     */
    private static final long REFRESH_MILLIS = 10000;

    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final OnDataLoadedListener objectsListener = new OnDataLoadedListener() {
        @Override
        public void onSuccess(String data) {
            // A "stop" answer ends the periodic fetching and is broadcast as a failure; any other
            // data counts as success.
            if (data.equals("stop")) {
                handler.removeCallbacks(refresher);
            }
            sendFetched(!data.equals("stop"));
        }

        @Override
        public void onError(String error) {
            sendFetched(false);
        }
    };

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            new FetchFnObject(objectsListener).execute();
            // Requeues itself, so it repeats until onPause or a "stop" answer removes it.
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context before any view is inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The login gate returns before setContentView, so a user who is not logged in never
        // builds this screen or starts any fetch.
        if (!new MainPrefs(context, "main_pref").getData("is_logged_in").equals("true")) {
            startActivity(new Intent(context, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Adds the list fragment only on the first creation; after recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new VehicleListFragment()).commit();
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, TIRAMISU, on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            EasyPermissions.requestPermissions(this, "Allow notifications of vehicle events", 9998, Manifest.permission.POST_NOTIFICATIONS);
        }
        // The topic is the email that LoginSettings returns for notifications, so pushes sent to
        // that topic reach this device.
        FirebaseMessaging.getInstance().subscribeToTopic(new LoginSettings(context).getEmailForNotification());

        // settings first: the serial executor runs the first object fetch after them
        new FetchFnSettings(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onError(String error) {
            }
        }).execute();

        new CheckExpiryTask(new OnExpiredDevicesCheckedListener() {
            @Override
            public void expiredDevicesFound(final String url, String devices) {
                // Shows the devices returned by CheckExpiryTask; "Renew" opens the given url in a
                // viewer app.
                new AlertDialog.Builder(context)
                        .setTitle("Subscription expiring")
                        .setMessage("Expiring within 30 days: " + devices)
                        .setPositiveButton("Renew", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        })
                        .setNegativeButton("Later", null)
                        .show();
            }
        }).execute(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post rather than postDelayed, so the first fetch starts at once on every resume.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the periodic fetch while hidden; onResume restarts it.
        handler.removeCallbacks(refresher);
    }

    private void sendFetched(boolean isSuccess) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("FN_OBJECT_FETCHED").putExtra("isSuccess", isSuccess));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.log_complaint:
                startActivity(new Intent(context, LogComplaint.class));
                return true;
            case R.id.change_password:
                showChangePasswordDialog();
                return true;
            case R.id.sign_out:
                Trackme2Helper.signout(context);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showChangePasswordDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        new AlertDialog.Builder(context)
                .setTitle("Change password")
                .setView(view)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the old password, the new password and the time zone, as typed,
                        // from the dialog's fields.
                        new ChangeSettingsTask(context, new OnSettingsChanged() {
                            @Override
                            public void settingsChangedSuccessfully(String result) {
                                // An empty result counts as success and shows "Settings saved";
                                // any other text is shown as it came.
                                Toast.makeText(context, result.isEmpty() ? "Settings saved" : result, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void settingsChangedFailed(String error) {
                                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                            }
                        }, text(view, R.id.old_password), text(view, R.id.new_password), text(view, R.id.time_zone)).execute();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Reads the current text of an EditText in the given view.
     */
    private static String text(View view, int id) {
        return ((EditText) view.findViewById(id)).getText().toString();
    }
}
