/*
 * Shows one card per trip in a RecyclerView, taking each card's text from the trip object at the
 * same index of a JSONArray. Tapping a card opens HistoryActivity for that trip's start and end.
 * The device name and imei given to the constructor are the same for every row and go unchanged
 * into the launch intent.
 */
package com.solrovel.gps.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.solrovel.gps.R;
import com.solrovel.gps.activities.HistoryActivity;
import com.solrovel.gps.viewHolders.TripViewHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class TripAdapter extends RecyclerView.Adapter<TripViewHolder> {

    /**
     * Each element must be an object with string keys length, start, end, start_location,
     * end_location and duration. A missing key makes getString throw, so the fields after it and
     * the click listener are left unset for that row.
     */
    private JSONArray fullJsonArray;
    private Context context;
    private String name,imei;

    public TripAdapter(JSONArray fullJsonArray, Context context, String name, String imei) {
        this.fullJsonArray = fullJsonArray;
        this.context = context;
        this.name = name;
        this.imei = imei;
    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.trip_info_item1, viewGroup, false);

        // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
        return new TripViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TripViewHolder viewHolder, final int position) {
        try {
            viewHolder.getDistanceTextView().setText(fullJsonArray.getJSONObject(position).getString("length"));
            viewHolder.getEndTextView().setText(fullJsonArray.getJSONObject(position).getString("end"));
            viewHolder.getStartTextView().setText(fullJsonArray.getJSONObject(position).getString("start"));
            viewHolder.getStartAddressTextView().setText(fullJsonArray.getJSONObject(position).getString("start_location"));
            viewHolder.getEndAddressTextView().setText(fullJsonArray.getJSONObject(position).getString("end_location"));

            viewHolder.getDurationTextView().setText(fullJsonArray.getJSONObject(position).getString("duration"));

            // The listener keeps the bound position and rereads start and end from the array only
            // when tapped. Those two values become the dtf and dtt extras, so the history screen
            // queries exactly the trip's time span.
            viewHolder.getTripLinearLayout().setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(context, HistoryActivity.class);
                        intent.putExtra("name",name);
                        intent.putExtra("imei",imei);
                        // Sends the fixed value trip under from, alongside the trip's start and
                        // end.
                        intent.putExtra("from","trip");
                        intent.putExtra("dtf",fullJsonArray.getJSONObject(position).getString("start"));
                        intent.putExtra("dtt",fullJsonArray.getJSONObject(position).getString("end"));
                        context.startActivity(intent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // An empty array gives zero rows. The array must not be null because length is called on
        // it directly.
        return fullJsonArray.length();
    }
}
