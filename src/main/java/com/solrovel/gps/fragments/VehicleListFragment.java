/*
 * Shows the user's vehicles as a list sorted by movement status. The list is built from per-IMEI
 * JSON in the "fn_settings" and "fn_objects" preferences, and the IMEI list itself is stored under
 * the "imei" key. imeiArray holds what is shown and allImeiArray holds the full list. Search,
 * closing the search, resume, swipe refresh and the "FN_OBJECT_FETCHED" broadcast all change
 * imeiArray and then call updateUI, which rebuilds the adapter. isSearching keeps search results
 * on screen when fresh data arrives, and isFirstTime makes the first successful broadcast reload
 * settings through fetchForFirstTime.
 */
package com.solrovel.gps.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.solrovel.gps.R;
import com.solrovel.gps.adapters.DevicesAdapter;
import com.solrovel.gps.model.FnSettingsModel;
import com.solrovel.gps.receivers.ConnectivityReceiver;
import com.solrovel.gps.sharedPrefs.MainPrefs;
import com.solrovel.gps.sharedPrefs.SettingsPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListFragment extends Fragment {
    private static final String TAG = "VehicleListFragment";

    private Context context;


    /**
     * The vehicles currently listed; it equals allImeiArray unless a search has replaced it with
     * the matches.
     */
    JSONArray imeiArray = new JSONArray();
    /**
     * Every stored IMEI; a search filters this array, not imeiArray.
     */
    JSONArray allImeiArray = new JSONArray();
    /**
     * The first successful fetchForFirstTime sets this false, and while true the broadcast reloads
     * settings instead of only redrawing.
     */
    boolean isFirstTime = true;
    /**
     * True from the first query change until the search view closes.
     */
    private boolean isSearching = false;

    SwipeRefreshLayout refreshLayout;

    private MainPrefs fn_objectsMainPrefs;
    private MainPrefs fn_settingsMainPrefs;
    /**
     * Rebuilt by each updateUI from imeiArray; holds object JSON keyed by IMEI for the adapter.
     */
    private JSONObject fnObjectFullJsonObject;
    /**
     * Settings JSON keyed by IMEI. Entries are only ever added or replaced, so an IMEI dropped
     * from the list keeps its entry.
     */
    private JSONObject fnSettingsFullJsonObject;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();

        fn_settingsMainPrefs = new MainPrefs(context, "fn_settings");
        fn_objectsMainPrefs = new MainPrefs(context, "fn_objects");

        fnObjectFullJsonObject = new JSONObject();
        fnSettingsFullJsonObject = new JSONObject();

        // Registered in onCreate and removed in onDestroy, so broadcasts can arrive while no view
        // exists; updateUI checks for that case.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter("FN_OBJECT_FETCHED"));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
    }

    /**
     * The most recent search, kept so that a newer query can cancel it while it is still running.
     */
    private AsyncTask<Void, Void, Boolean> searchAsync;
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.app_bar_search);
        item.setVisible(true);

        SearchView searchView = (SearchView) item.getActionView();

        searchView.setOnCloseListener(new SearchView.OnCloseListener(){
            @Override
            public boolean onClose() {
                // Restores the full list; imeiArray and allImeiArray then refer to the same array.
                imeiArray = allImeiArray;
                updateUI();

                isSearching = false;
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(final String newText) {
                isSearching = true;

                // Only a running task is cancelled. A cancelled AsyncTask does not reach
                // onPostExecute, so its partial matches are never shown.
                if(searchAsync != null && searchAsync.getStatus() == AsyncTask.Status.RUNNING){
                    searchAsync.cancel(true);
                }

                searchAsync = new AsyncTask<Void, Void, Boolean>() {
                    // Built off the UI thread and shown only in onPostExecute, so overlapping
                    // searches never share a list.
                    private final JSONArray found = new JSONArray();

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        try {

                            for (int i = 0; i < allImeiArray.length(); i++) {
                                String stringImei = allImeiArray.getString(i);
                                FnSettingsModel settingsModel = new FnSettingsModel(fn_settingsMainPrefs.getData(stringImei));

                                // The IMEI match is case-sensitive, while the name match ignores
                                // case. An empty query matches every vehicle, because contains("")
                                // is true. Example: "tru" matches a vehicle named "Truck 7".
                                if(stringImei.contains(newText) ||
                                        settingsModel.getName().toLowerCase().contains(newText.toLowerCase())){
                                    found.put(allImeiArray.get(i));
                                }
                            }

                            return true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A JSON error leaves the current list as it is, since onPostExecute
                            // applies results only on true.
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        if(aBoolean){
                            imeiArray = found;
                            updateUI();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the IMEI list and its settings from preferences on each resume, so stored data
        // shows even offline. An empty string means nothing is stored, and updateUI then works
        // with the previous list.
        String data = fn_settingsMainPrefs.getData("imei");
        if (!data.equals("")) {
            try {
                imeiArray = new JSONArray(data); //json imeiArray
                // Both fields now point at the same array, which also drops any search filter.
                allImeiArray = imeiArray;

                //get all settings json data into fnSettingsFullJsonObject
                for (int i = 0; i < imeiArray.length(); i++) {
                    String settingsData = fn_settingsMainPrefs.getData(imeiArray.getString(i));
                    if (!settingsData.equals("")) {
                        fnSettingsFullJsonObject.put(imeiArray.getString(i),
                                new JSONObject(settingsData));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Draws from the stored data without waiting for a network fetch.
        updateUI(); //without network updateUI()

        // Lets onPrepareOptionsMenu make the search item visible.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vehicle_list, container, false);

        recyclerView = view.findViewById(R.id.devices_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        progressBar = view.findViewById(R.id.vehicle_list_progress_bar);

        refreshLayout = view.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, the spinner is stopped at once and a snackbar is shown instead of
                // reloading.
                if(ConnectivityReceiver.isConnected()){
                    fetchForFirstTime();
                }else{
                    refreshLayout.setRefreshing(false);
                    Snackbar.make(view, "No internet", Snackbar.LENGTH_SHORT)
                            .show();
                }
            }
        });

        // This runs before onResume. If the device is offline, the list first appears from
        // onResume's read of stored data.
        if(ConnectivityReceiver.isConnected()){
            fetchForFirstTime();
        }

        return view;
    }

    /**
     * Reloads the IMEI list and every vehicle's settings from preferences, saves the vehicle names
     * as a JSON array string through SettingsPrefs, and redraws. If no IMEI list is stored, or a
     * JSON error occurs, isFirstTime stays true so the next successful broadcast tries again.
     */
    void fetchForFirstTime(){
        String data = fn_settingsMainPrefs.getData("imei");


        try {
            if (!data.equals("")) {
                allImeiArray = new JSONArray(data); //json imeiArray
                // An active search keeps its results on screen.
                if (!isSearching) {
                    imeiArray = allImeiArray;
                }

                JSONArray nameArray = new JSONArray();

                //collect vehicle names and settings json data into fnSettingsFullJsonObject
                for (int i = 0; i < allImeiArray.length(); i++) {
                    // Names are collected in allImeiArray order, so position i in the saved array
                    // matches IMEI i.
                    FnSettingsModel settingsModel = new FnSettingsModel(fn_settingsMainPrefs.getData(allImeiArray.getString(i)));
                    nameArray.put(settingsModel.getName());

                    String settingsData = fn_settingsMainPrefs.getData(allImeiArray.getString(i));
                    if (!settingsData.equals("")) {
                        fnSettingsFullJsonObject.put(allImeiArray.getString(i),
                                new JSONObject(settingsData));
                    }
                }

                SettingsPrefs settingsPrefs = new SettingsPrefs(context);
                settingsPrefs.setDATA(nameArray.toString());

                updateUI();

                isFirstTime = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //listener for the "FN_OBJECT_FETCHED" broadcast sent after object data is fetched
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as a failure.
            boolean isSuccess = intent.getBooleanExtra("isSuccess", false);

            if(isSuccess){

                // With no active search, the full list is shown again.
                if(!isSearching){
                    imeiArray = allImeiArray;
                }

                //if first time, get all data from prefs and update UI
                //else second time onward, get data from prefs and update UI
                if(isFirstTime){
                    fetchForFirstTime();
                }else{
                    updateUI();
                }

            }else{

                // A failed fetch only stops the spinner, and the previous list stays on screen.
                // Before the view exists there is no spinner to stop.
                if(refreshLayout != null){
                    refreshLayout.setRefreshing(false);
                }

            }
        }
    };

    private void updateUI(){

        // Returns while the views do not exist yet, which happens when a broadcast or fetch
        // arrives before onCreateView.
        if(refreshLayout == null){return;}

        //check is data refreshing and set it false
        if(refreshLayout.isRefreshing()){
            refreshLayout.setRefreshing(false);
        }

        // With no vehicles the list is hidden and the adapter is left as it was; the progress bar
        // is not changed here.
        if(imeiArray.length() < 1){
            refreshLayout.setVisibility(View.GONE);
            return;
        }


        // Started fresh so that vehicles no longer in imeiArray drop out of the adapter's data.
        fnObjectFullJsonObject = new JSONObject();

        JSONArray movingJsonArray = new JSONArray();
        JSONArray stoppedJsonArray = new JSONArray();
        JSONArray idleJsonArray = new JSONArray();
        JSONArray ignOffJsonArray = new JSONArray();
        JSONArray offlineJsonArray = new JSONArray();
        JSONArray sortedArray = new JSONArray();

        try{
            //get all object json data into fnObjectFullJsonObject
            for(int i = 0; i < imeiArray.length(); i ++){
                String objectData = fn_objectsMainPrefs.getData(imeiArray.getString(i));
                if(!objectData.equals("")){
                    fnObjectFullJsonObject.put(imeiArray.getString(i),
                            new JSONObject(objectData));
                }

            }

            //get all json data into separate arrays
            for(int i = 0; i < imeiArray.length(); i ++){

                String objectData = fn_objectsMainPrefs.getData(imeiArray.getString(i));
                if(!objectData.equals("")){

                    JSONObject jsonObject = new JSONObject(objectData);

                    // Buckets each vehicle by its st code: "m", "s", "i", "off" or "false". A
                    // vehicle with any other code, or with no stored object data, is left out of
                    // the list.
                    switch (jsonObject.getString("st")){

                        case "m":
                            movingJsonArray.put(imeiArray.get(i));
                            break;

                        case "s":
                            stoppedJsonArray.put(imeiArray.get(i));
                            break;
                        case "i":
                            idleJsonArray.put(imeiArray.get(i));
                            break;

                        case "off":
                            ignOffJsonArray.put(imeiArray.get(i));
                            break;

                        case "false":
                            offlineJsonArray.put(imeiArray.get(i));
                    }

                }

            }

            // Joins the buckets in this order: moving, idle, stopped, ignition off, offline.
            // Within a bucket the imeiArray order is kept. Example: A=s, B=m, C=false and D=i give
            // B, D, A, C.
            for(int i = 0; i < movingJsonArray.length(); i ++){
                sortedArray.put(movingJsonArray.get(i));
            }
            for(int i = 0; i < idleJsonArray.length(); i ++){
                sortedArray.put(idleJsonArray.get(i));
            }
            for(int i = 0; i < stoppedJsonArray.length(); i ++){
                sortedArray.put(stoppedJsonArray.get(i));
            }
            for(int i = 0; i < ignOffJsonArray.length(); i ++){
                sortedArray.put(ignOffJsonArray.get(i));
            }
            for(int i = 0; i < offlineJsonArray.length(); i ++){
                sortedArray.put(offlineJsonArray.get(i));
            }


        }catch (JSONException j){
            // A missing st or bad object JSON lands here before the buckets are joined, so the
            // adapter receives an empty sorted list.
            j.printStackTrace();
        }

        //saving state of the recyclerview while adding adapter(bcoz its list->objects are refreshed)
        //and restoring it, to keep scroll position
        Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        recyclerView.setAdapter(new DevicesAdapter(context, sortedArray, fnObjectFullJsonObject,
                fnSettingsFullJsonObject));
        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);

        // Hides the initial spinner and shows the list again if an earlier empty list had hidden
        // it.
        progressBar.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);

    }

}
