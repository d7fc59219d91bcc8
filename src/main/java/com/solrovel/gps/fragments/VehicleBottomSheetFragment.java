/*
 * Shows a bottom sheet of actions for one vehicle. sendData stores the vehicle's name, position,
 * IMEI and speed, and onCreateView shows the name and routes eight action rows to onClick. onClick
 * then opens the matching activity and passes those values as extras. The lock and vehicle-info
 * actions also read the vehicle's stored JSON, keyed by IMEI, from the "fn_settings" preferences;
 * vehicle info reads "fn_objects" as well. sendData must run before the sheet is shown, since the
 * view reads name when it is built and onClick reads all five fields.
 */
package com.solrovel.gps.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.solrovel.gps.R;
import com.solrovel.gps.activities.HistoryActivity;
import com.solrovel.gps.activities.KmSummaryActivity;
import com.solrovel.gps.activities.LiveMapActivity;
import com.solrovel.gps.activities.LockActivity;
import com.solrovel.gps.activities.ReportsActivity;
import com.solrovel.gps.activities.TripInfoActivity;
import com.solrovel.gps.activities.VehicleActivity;
import com.solrovel.gps.callbacks.SendDataBetweenFragments;
import com.solrovel.gps.mvp.graphs.GraphsActivity;
import com.solrovel.gps.sharedPrefs.MainPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleBottomSheetFragment extends BottomSheetDialogFragment implements
        SendDataBetweenFragments, View.OnClickListener {
    private static final String TAG = "VehicleBottomSheetFragm";

    /**
     * Captured in onCreate and used for every intent and preferences lookup in onClick.
     */
    private Context context;
    /**
     * Set only by sendData; until then they stay null and go into the extras as they are.
     */
    private String name, lat, lng, imei, speed;

    private Fragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Kept so that onClick can remove this sheet through the host activity's fragment manager.
        fragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_bottom_sheet, container, false);

        LinearLayout ll_map = view.findViewById(R.id.ll_map);
        LinearLayout ll_lock = view.findViewById(R.id.ll_lock);
        LinearLayout ll_history = view.findViewById(R.id.ll_history);
        LinearLayout ll_km_summary = view.findViewById(R.id.ll_km_summary);
        LinearLayout ll_graphs = view.findViewById(R.id.ll_graphs);
        LinearLayout ll_reports = view.findViewById(R.id.ll_reports);
        LinearLayout ll_vehicle_info = view.findViewById(R.id.ll_vehicle_info);
        LinearLayout ll_trip_info = view.findViewById(R.id.ll_trip_info);

        ll_map.setOnClickListener(this);
        ll_lock.setOnClickListener(this);
        ll_history.setOnClickListener(this);
        ll_km_summary.setOnClickListener(this);
        ll_graphs.setOnClickListener(this);
        ll_reports.setOnClickListener(this);
        ll_vehicle_info.setOnClickListener(this);
        ll_trip_info.setOnClickListener(this);


        TextView popup_name_text_view = view.findViewById(R.id.popup_name_text_view);
        // Read once, when the view is built, so a sendData call after this does not change the
        // title.
        popup_name_text_view.setText(name);

        return view;
    }

    @Override
    public void sendData(String name, String lat, String lng, String imei, String speed) {
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.imei = imei;
        this.speed = speed;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.ll_map:
                intent = new Intent(context, LiveMapActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("imei", imei);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                intent.putExtra("speed", speed);
                startActivity(intent);
                break;
            case R.id.ll_lock:
                MainPrefs fn_settingsMainPrefs = new MainPrefs(context, "fn_settings");
                try {
                    // Needs this IMEI's stored settings JSON. If it does not parse, or lacks
                    // sim_number, model or vin, the exception is logged and no activity opens, but
                    // the sheet is still removed below.
                    JSONObject json_settings_data = new JSONObject(fn_settingsMainPrefs.getData(imei));
                    intent = new Intent(context, LockActivity.class);
                    intent.putExtra("sim_number", json_settings_data.getString("sim_number"));
                    // The lock and unlock command extras are filled from the stored "model" and
                    // "vin" fields.
                    intent.putExtra("lock_cmd", json_settings_data.getString("model") );
                    intent.putExtra("unlock_cmd", json_settings_data.getString("vin") );
                    intent.putExtra("imei", imei);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case R.id.ll_history:
                intent = new Intent(context, HistoryActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("imei", imei);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                startActivity(intent);
                break;
            case R.id.ll_km_summary:

                intent = new Intent(context, KmSummaryActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("from", "km_summary");
                intent.putExtra("imei", imei);
                startActivity(intent);

                break;
            case R.id.ll_graphs:

                intent = new Intent(context, GraphsActivity.class);
                // The graphs screen takes upper-case extra keys, unlike the other screens here.
                intent.putExtra("DEVICE_NAME", name);
                intent.putExtra("IMEI", imei);
                startActivity(intent);

                break;
            case R.id.ll_reports:
                intent = new Intent(context, ReportsActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("imei", imei);
                startActivity(intent);
                break;
            case R.id.ll_vehicle_info:

                intent = new Intent(context, VehicleActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("imei", imei);


                MainPrefs main_object_prefs = new MainPrefs(context, "fn_objects");
                MainPrefs mainPrefs = new MainPrefs(context, "fn_settings");

                try {
                    JSONObject json_settings_data = new JSONObject(mainPrefs.getData(imei));
                    JSONObject json_object_data = new JSONObject(main_object_prefs.getData(imei));

                    // Maps the object's cn code to two flags: "0" gives gps and connection both
                    // "no", "1" gives gps "no" and connection "yes", and "2" gives both "yes". Any
                    // other value sets neither extra.
                    if(json_object_data.getString("cn").equals("0")){
                        intent.putExtra("gps", "no");
                        intent.putExtra("connection", "no");
                    }else if(json_object_data.getString("cn").equals("2")){
                        intent.putExtra("gps", "yes");
                        intent.putExtra("connection", "yes");
                    }else if(json_object_data.getString("cn").equals("1")){
                        intent.putExtra("gps", "no");
                        intent.putExtra("connection", "yes");
                    }

                    try {
                        JSONObject jsonSensors = json_settings_data.getJSONObject("sensors");

                        JSONArray arr = jsonSensors.names();

                        // Walks the sensors by key. A non-acc sensor writes "gone" to both
                        // ignition extras. The first acc sensor overwrites them with its own text
                        // and name and then ends the loop, so a later sensor cannot reset them.
                        // Example: sensors fuel then acc give "gone" first, then the acc values.
                        for (int i = 0; i < arr.length(); i++) {
                            if(jsonSensors.getJSONObject(arr.getString(i)).getString("type").equals("acc")){
                                String off = jsonSensors.getJSONObject(arr.getString(i)).getString("text_0");
                                String on = jsonSensors.getJSONObject(arr.getString(i)).getString("text_1");

                                // The ignition state comes from d[0][7].acc. Only "1" selects
                                // text_1; any other string selects text_0.
                                String accValue = json_object_data.getJSONArray("d").getJSONArray(0).getJSONObject(7).getString("acc");
                                if(accValue.equals("1")){
                                    intent.putExtra("ignition", on);
                                }else{
                                    intent.putExtra("ignition", off);
                                }

                                intent.putExtra("ignitionText", jsonSensors.getJSONObject(arr.getString(i)).getString("name"));
                                // stop here so later sensors don't hide the ignition state
                                break;
                            }else{
                                intent.putExtra("ignitionText", "gone");
                                intent.putExtra("ignition", "gone");
                            }
                        }

                    } catch (JSONException e) {
                        // A missing sensors object, a missing sensor field or a too-short d array
                        // all end here and mark ignition as absent.
                        intent.putExtra("ignitionText", "gone");
                        intent.putExtra("ignition", "gone");
                    }

                    try{
                        // Catches any exception, so a missing expiry key gives "No Data" and the
                        // remaining extras are still added.
                        intent.putExtra("expiry", json_settings_data.getString("object_expire_dt"));
                    }catch (Exception e){
                        intent.putExtra("expiry", "No Data");
                    }



                    // These reads have no fallback. The first missing key jumps to the outer catch
                    // and skips every extra after it, while extras already added stay on the
                    // intent.
                    intent.putExtra("device", json_settings_data.getString("device"));
                    intent.putExtra("plate_number", json_settings_data.getString("plate_number"));
                    intent.putExtra("sim_number", json_settings_data.getString("sim_number"));
                    intent.putExtra("odometer", json_settings_data.getString("odometer"));
                    intent.putExtra("eh", json_object_data.getString("eh"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Starts even when the settings or object JSON failed to load, so the screen may
                // receive only the name and IMEI.
                startActivity(intent);
                break;
            case R.id.ll_trip_info:
                intent = new Intent(context, TripInfoActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("imei", imei);
                startActivity(intent);
                break;
        }
        // Runs after every case, and also for a view id that matches no case, so the sheet closes
        // once its action is launched.
        getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }
}
