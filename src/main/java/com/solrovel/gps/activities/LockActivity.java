/*
 * Sends a lock or unlock command by SMS to the SIM number given in the intent. The message texts
 * come from the lock_cmd and unlock_cmd extras. Sending needs the SEND_SMS permission: without it
 * a tap only asks for the permission, and the user taps again to send.
 */
package com.solrovel.gps.activities;

import android.Manifest;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solrovel.gps.R;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Sends the vehicle's lock or unlock text by SMS to the tracker's SIM.
 */
public class LockActivity extends AppCompatActivity implements View.OnClickListener {

    private String simNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        simNumber = getIntent().getStringExtra("sim_number");
        ((TextView) findViewById(R.id.lock_sim_text_view)).setText(simNumber);
        findViewById(R.id.lock_button).setOnClickListener(this);
        findViewById(R.id.unlock_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The tap that triggers the permission request sends nothing; 9997 is the request code
        // passed back to onRequestPermissionsResult.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.SEND_SMS)) {
            EasyPermissions.requestPermissions(this, "Sending the command needs SMS", 9997, Manifest.permission.SEND_SMS);
            return;
        }
        // Any other registered view, which here means only the unlock button, sends the unlock
        // command.
        boolean lock = view.getId() == R.id.lock_button;
        SmsManager.getDefault().sendTextMessage(simNumber, null,
                getIntent().getStringExtra(lock ? "lock_cmd" : "unlock_cmd"), null, null);
        Toast.makeText(this, (lock ? "Lock" : "Unlock") + " command sent to " + simNumber, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions dispatch the permission result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
