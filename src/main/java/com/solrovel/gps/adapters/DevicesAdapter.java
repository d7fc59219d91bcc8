/*
 * Binds each list position to the IMEI at that index of sortedImeis, then reads that device's live
 * entry from objects and its optional configuration from settings. The three JSON inputs are kept
 * by reference, not copied, and are only read here. A device with no settings shows its IMEI as
 * the name and no sensor tiles. A missing live entry, reading or field throws JSONException, which
 * is printed and stops binding that row at the field that failed.
 */
package com.solrovel.gps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrovel.gps.R;
import com.solrovel.gps.fragments.VehicleBottomSheetFragment;
import com.solrovel.gps.helpers.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row per imei of sortedImeis: name and sensors from settings, status, speed and time from the
 * newest reading d[0] of objects. A tap opens the vehicle's action sheet.
 */
public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.DeviceViewHolder> {

    private Context context;
    private JSONArray sortedImeis;
    private JSONObject objects, settings;

    public DevicesAdapter(Context context, JSONArray sortedImeis, JSONObject objects, JSONObject settings) {
        this.context = context;
        this.sortedImeis = sortedImeis;
        this.objects = objects;
        this.settings = settings;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_item, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Holders are recycled, so this clears the sensor tiles of whichever device was bound
        // before; without it, new tiles would be appended after the old ones.
        holder.sensorsLayout.removeAllViews();
        try {
            final String imei = sortedImeis.getString(position);
            JSONObject object = objects.getJSONObject(imei);
            // optJSONObject gives null when the IMEI has no settings entry, and the name then
            // falls back to the IMEI itself.
            JSONObject setting = settings.optJSONObject(imei);
            final String name = setting == null ? imei : setting.getString("name");
            // Element 1 of this reading fills the time and element 6 the speed. Elements 2 and 3
            // go to the action sheet after the name.
            final JSONArray reading = object.getJSONArray("d").getJSONArray(0);
            // Speed stays text, so a reading of 42 shows as "42 km/h" and is passed on unchanged.
            final String speed = reading.getString(6);
            holder.nameTextView.setText(name);
            holder.statusTextView.setText(statusText(object.getString("st")));
            holder.speedTextView.setText(speed + " km/h");
            holder.timeTextView.setText(reading.getString(1));
            JSONObject sensors = setting == null ? null : setting.optJSONObject("sensors");
            // Runs once per entry of sensors, and not at all when settings or its sensors object
            // is missing. Each call may add tiles to sensorsLayout.
            for (int i = 0; sensors != null && i < sensors.length(); i++) {
                Helper.checkAndSetSensor(i, sensors, reading, holder.sensorsLayout);
            }
            // Each bind sets a new listener, replacing the one a recycled holder had. Elements 2
            // and 3 are read again at click time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new Helper().showBottomSheetDialogFragment(name, reading.getString(2), reading.getString(3),
                                imei, speed, new VehicleBottomSheetFragment(), context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the status code to a label, for example "i" to Idle. Any code not listed here shows as
     * Offline.
     */
    private static String statusText(String st) {
        switch (st) {
            case "m":
                return "Moving";
            case "i":
                return "Idle";
            case "s":
                return "Stopped";
            case "off":
                return "Ignition off";
            default:
                return "Offline";
        }
    }

    @Override
    public int getItemCount() {
        // One row per IMEI in sortedImeis, so each of them must also be a key of objects or its
        // row fails to bind.
        return sortedImeis.length();
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView, statusTextView, speedTextView, timeTextView;
        LinearLayout sensorsLayout;

        DeviceViewHolder(View view) {
            super(view);
            nameTextView = view.findViewById(R.id.device_name_text_view);
            statusTextView = view.findViewById(R.id.device_status_text_view);
            speedTextView = view.findViewById(R.id.device_speed_text_view);
            timeTextView = view.findViewById(R.id.device_time_text_view);
            sensorsLayout = view.findViewById(R.id.device_sensors_layout);
        }
    }
}
