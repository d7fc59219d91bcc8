/*
 * Holds the views of one trip row: a container layout and six text fields for distance, start,
 * end, the two addresses and duration. The views are looked up once, when the row is inflated, so
 * binding code reaches them through the getters without repeating the lookups.
 */
package com.solrovel.gps.viewHolders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrovel.gps.R;

public class TripViewHolder extends RecyclerView.ViewHolder {
    private TextView distanceTextView, startTextView, endTextView, startAddressTextView,
            endAddressTextView, durationTextView;
    private LinearLayout tripLinearLayout;

    public TripViewHolder(View itemView) {
        super(itemView);
        // A lookup returns null if the inflated layout lacks that ID, and the matching getter then
        // returns null too.
        tripLinearLayout = itemView.findViewById(R.id.trip_linear_layout);
        distanceTextView = itemView.findViewById(R.id.trip_distance_text_view);
        startTextView = itemView.findViewById(R.id.trip_start_text_view);
        endTextView = itemView.findViewById(R.id.trip_end_text_view);
        startAddressTextView = itemView.findViewById(R.id.trip_start_address_text_view);
        endAddressTextView = itemView.findViewById(R.id.trip_end_address_text_view);
        durationTextView = itemView.findViewById(R.id.trip_duration_text_view);
    }

    public TextView getDistanceTextView() {
        return distanceTextView;
    }

    public TextView getStartTextView() {
        return startTextView;
    }

    public TextView getEndTextView() {
        return endTextView;
    }

    public TextView getStartAddressTextView() {
        return startAddressTextView;
    }

    public TextView getEndAddressTextView() {
        return endAddressTextView;
    }

    public TextView getDurationTextView() {
        return durationTextView;
    }

    public LinearLayout getTripLinearLayout() {
        return tripLinearLayout;
    }
}
