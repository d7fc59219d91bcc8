/*
 * Row holder for a payment plan list.
 */
package com.solrovel.gps.model;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrovel.gps.R;

public class Payment extends RecyclerView.ViewHolder{
    private TextView nameTextView;
    private TextView descTextView;
    private Button payButton;
    /**
     * Looks up the name, description and pay-button views once, so an adapter can bind rows
     * through the getters. findViewById leaves a field null if its id is missing from the layout.
     */
    public Payment(View itemView){
        super(itemView);
        nameTextView = itemView.findViewById(R.id.plan_name_text_view);
        descTextView = itemView.findViewById(R.id.plan_desc_text_view);
        payButton = itemView.findViewById(R.id.pay_button);
    }

    public TextView getNameTextView() {
        return nameTextView;
    }

    public TextView getDescTextView() {
        return descTextView;
    }

    public Button getPayButton() {
        return payButton;
    }
}
