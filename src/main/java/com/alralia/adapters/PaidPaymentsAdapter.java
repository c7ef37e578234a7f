/*
 * Binds ItemRecord payments to RecyclerView rows that show the date, amount and description. Each
 * row's view control opens DetallesPagoActivity for its payment. The list is held by reference and
 * read both at bind time and at click time.
 */
package com.alralia.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b.a.ItemRecord;
import com.psapp_bodyfactory.R;
import com.alralia.activity.DetallesPagoActivity;

import java.util.List;

public class PaidPaymentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows follow this list's order as given; the adapter does no sorting or filtering.
     */
    private List<ItemRecord> payments;
    private Context context;

    public PaidPaymentsAdapter(Context context, List<ItemRecord> payments) {
        this.payments = payments;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_pagos_realizados,parent,false);
        return new PaidPaymentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ItemRecord payment = payments.get(position);

        PaidPaymentViewHolder vh = (PaidPaymentViewHolder)holder;

        // In the date, slashes become dashes for display. A null value throws
        // NullPointerException here.
        String fecha = payment.getDate();
        fecha = fecha.replace("/","-");

        vh.dateText.setText(fecha);
        // getAmount and getDescription go to setText unchanged; no currency sign is added, unlike
        // the credit rows.
        vh.amountText.setText(payment.getAmount());
        vh.descriptionText.setText(payment.getDescription());

        // A new listener replaces the old one on each bind. Because payment is final, the click
        // uses the record bound at that moment and passes its id as the idFactura extra.
        vh.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context,DetallesPagoActivity.class);
                i.putExtra("idFactura",payment.getId());
                context.startActivity(i);
            }
        });

    }


    public class PaidPaymentViewHolder extends RecyclerView.ViewHolder {

        protected TextView viewButton;
        protected TextView dateText;
        protected TextView amountText;
        protected TextView descriptionText;

        public PaidPaymentViewHolder(View v) {
            super(v);

            viewButton = (TextView) v.findViewById(R.id.ver);
            dateText = (TextView) v.findViewById(R.id.fecha);
            amountText = (TextView) v.findViewById(R.id.importe);
            descriptionText = (TextView) v.findViewById(R.id.descripcion);
        }

    }

}
