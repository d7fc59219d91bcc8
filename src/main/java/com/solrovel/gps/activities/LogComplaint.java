/*
 * Lets the user file a complaint about one of their vehicles with a remote ticket service and
 * lists the tickets already filed. onCreate fills the vehicle spinner from the "imei" list in the
 * "fn_settings" preferences, where each IMEI points to a stored JSON object whose "name" is shown.
 * Submitting builds a JSON body from the name, body, mobile and selected vehicle, keeps the mobile
 * number as a lookup key in the "complaint_key" preferences, and posts the ticket on a background
 * thread; on a "Success" status it clears the body and refreshes the list. fetchComplaints, also
 * run from onStart, fetches the tickets for every stored key in parallel tasks that append to one
 * shared array, and each finishing task rebinds that array to the RecyclerView through
 * ComplaintsAdapter.
 */
package com.solrovel.gps.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.solrovel.gps.R;
import com.solrovel.gps.sharedPrefs.MainPrefs;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LogComplaint extends AppCompatActivity {

    private static final String TAG = "LogComplaint";
    private Context context;
    /**
     * Mobile number typed at the last submit; the post task reads it as the "ProductKey" form
     * field.
     */
    private String key = "";
    /**
     * IMEIs parsed from preferences; index i matches spinner entry i because the names are added
     * in the same order.
     */
    private JSONArray imeiArray =  new JSONArray();
    /**
     * Tickets gathered across all stored keys; fetchComplaints replaces it with an empty array,
     * and its background tasks append to it.
     */
    private JSONArray complaintsjsonArray =  new JSONArray();
    /**
     * Distinct mobile numbers under which complaints were filed; reloaded from preferences in
     * fetchComplaints and written back as a JSON string on every submit tap.
     */
    private JSONArray complaintKeyJsonArray =  new JSONArray();
    private MainPrefs fn_settingsMainPrefs;
    private MainPrefs complaintKeysMainPrefs;
    private RecyclerView recyclerView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to every view
        // this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_complaint);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;

        final Button submitButton = findViewById(R.id.submitButton);
        final Spinner imeiSpinner = findViewById(R.id.imeiSpinner);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);

        fn_settingsMainPrefs = new MainPrefs(context,"fn_settings");
        complaintKeysMainPrefs = new MainPrefs(context,"complaint_key");
        final String outerObject = fn_settingsMainPrefs.getData("imei");
        // An empty stored value means no vehicles, and the spinner is then left without an
        // adapter.
        if(!outerObject.equals("")){
            try {
                imeiArray = new JSONArray(outerObject);
                for(int i=0;i< imeiArray.length();i++){
                    // Each IMEI is itself a key in the same preferences, holding a JSON object; a
                    // missing or malformed entry throws, ending the loop before setAdapter, so the
                    // spinner stays empty.
                    JSONObject jsonObject = new JSONObject(fn_settingsMainPrefs.getData(imeiArray.getString(i)));
                    adapter.add(jsonObject.getString("name"));
                }
                imeiSpinner.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up on each tap rather than kept in fields; the post task and UI callback
                // capture these finals.
                final EditText bodyEditText = findViewById(R.id.bodyEditText);
                final EditText mobileEditText = findViewById(R.id.mobileEditText);
                final EditText nameEditText = findViewById(R.id.nameEditText);
                final String bodyString = bodyEditText.getText().toString();
                final JSONObject bodyJsonObject = new JSONObject();

                // Each put has its own try so one failed field does not stop the others from being
                // added.
                try {
                    bodyJsonObject.put("name", nameEditText.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    bodyJsonObject.put("body", bodyEditText.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    bodyJsonObject.put("mobile", mobileEditText.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The selected item is the vehicle's name label; with no adapter it is null,
                    // and org.json's put with a null value removes the key, so "vehicle" is then
                    // absent.
                    bodyJsonObject.put("vehicle",imeiSpinner.getSelectedItem());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The mobile number doubles as the ticket lookup key used later by
                // fetchComplaints.
                key = mobileEditText.getText().toString();
                boolean held = false;
                // Linear scan for a duplicate; with stored keys ["111","222"] and key "222", held
                // becomes true and nothing is appended.
                for (int i = 0; i < complaintKeyJsonArray.length(); i++) {
                    held |= key.equals(complaintKeyJsonArray.optString(i));
                }
                if (!held && !bodyString.isEmpty()) {
                    complaintKeyJsonArray.put(key);
                }
                // Saved on every tap, whether or not the complaint goes on to be sent.
                complaintKeysMainPrefs.setData("complaint_key", complaintKeyJsonArray.toString());
                // Only the body is required; name, mobile and vehicle may be empty.
                if(bodyString.isEmpty()){
                    Snackbar.make(toolbar.getRootView(), "Fill all the field", Snackbar.LENGTH_SHORT).show();
                }else{
                    // The post runs on the thread pool so the network call stays off the main
                    // thread.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                // Form-posts the key and the whole JSON object serialized as
                                // "Problem"; the response text is parsed as a JSON object with a
                                // "Status" field.
                                Document doc = Jsoup.connect("https://tickets.helpdesk.example/api/application/YOUR_APP_ID/createticket")
                                        .data("ProductKey", key)
                                        .data("Problem", bodyJsonObject.toString())
                                        .post();
                                final JSONObject result = new JSONObject(doc.text());
                                // Any other status, or an IO or JSON error, leaves the form as is
                                // with no message to the user.
                                if(result.getString("Status").equals("Success")){
                                    // Views may only be touched on the UI thread, and
                                    // fetchComplaints starts new AsyncTasks from there.
                                    LogComplaint.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            bodyEditText.setText("");
                                            Snackbar.make(toolbar.getRootView(), "Problem Submitted", Snackbar.LENGTH_SHORT).show();
                                            fetchComplaints();
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // fetchComplaints reads recyclerView and complaintKeysMainPrefs; onStart runs after
        // onCreate, so both are set by the first fetch.
        recyclerView = findViewById(R.id.complaintRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the ticket list each time the activity becomes visible, including after
        // returning from another screen.
        fetchComplaints();
    }

    private void fetchComplaints() {
        // A fresh array keeps tickets from an earlier fetch from being listed twice.
        complaintsjsonArray =  new JSONArray();
        final String outerObject = complaintKeysMainPrefs.getData("complaint_key");
        if(!outerObject.equals("")){
            try {
                // If the stored value is empty the in-memory array is kept, which starts empty.
                complaintKeyJsonArray = new JSONArray(outerObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // One request per key; with three keys, three tasks run in parallel, each appending its
        // tickets and rebinding on finish, so the list grows as responses arrive.
        for(int i=0; i<complaintKeyJsonArray.length();i++){

            try {
                final String mobile = complaintKeyJsonArray.getString(i);
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // The key is appended to the path; the response body is parsed as a
                            // JSON array of ticket objects.
                            Document doc = Jsoup.connect("https://tickets.helpdesk.example/api/application/YOUR_APP_ID/getticket/"+mobile)
                                    .get();
                            Log.i(TAG, "doInBackground: "+doc.text());
                            final JSONArray result = new JSONArray(doc.text());
                            for(int i =0;i<result.length();i++){
                                complaintsjsonArray.put(result.getJSONObject(i));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);

                        // A new adapter over the shared array each time, so the count covers every
                        // ticket appended so far.
                        recyclerView.setAdapter(new ComplaintsAdapter(context,complaintsjsonArray));

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

    }


    /**
     * Holds a reference to the given array rather than a copy, so getItemCount reflects its length
     * at each call.
     */
    private class ComplaintsAdapter extends RecyclerView.Adapter<ComplaintsViewHolder> {

        private final Context context;
        private final JSONArray complaintsjsonArray;

        public ComplaintsAdapter(Context context, JSONArray complaintsjsonArray) {
            this.context = context;
            this.complaintsjsonArray = complaintsjsonArray;
        }


        @Override
        public ComplaintsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.complaints_item_view, parent, false);
            return new ComplaintsViewHolder(itemView);

        }

        @Override
        public void onBindViewHolder(ComplaintsViewHolder holder, int position) {
            try {
                // Each ticket needs all five keys; a missing one throws and stops binding at that
                // field, leaving the rest of that row's text views untouched.
                JSONObject complaint = complaintsjsonArray.getJSONObject(position);
                holder.productKeyTextView.setText(complaint.getString("ProductKey"));
                holder.dateTextView.setText(complaint.getString("Date"));
                holder.problemTextView.setText(complaint.getString("Problem"));
                holder.statusTextView.setText(complaint.getString("Status"));
                holder.ticketTextView.setText(complaint.getString("TicketNo"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return complaintsjsonArray.length();
        }
    }

    /**
     * Looks up the row's five text views once when the row is created, so binding does not search
     * the view tree again.
     */
    private class ComplaintsViewHolder extends RecyclerView.ViewHolder {

        TextView productKeyTextView,dateTextView,problemTextView,statusTextView,ticketTextView;

        ComplaintsViewHolder(View view){
            super(view);
            productKeyTextView = view.findViewById(R.id.productKeyTextView);
            dateTextView = view.findViewById(R.id.dateTextView);
            problemTextView = view.findViewById(R.id.problemTextView);
            statusTextView = view.findViewById(R.id.statusTextView);
            ticketTextView = view.findViewById(R.id.ticketTextView);
        }
    }


}
