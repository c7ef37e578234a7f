/*
 * Lists ChargeNote payments as checkable RecyclerView rows and keeps the chosen ones in selected,
 * which getSelected returns. The user checks a row through its checkbox or by tapping anywhere on
 * it, and setSelectAll selects all rows or none. onBindViewHolder redraws each box from selected.
 * The updating flag makes the checkbox listener ignore changes made during binding. A user change
 * is reported to PaymentCheckedListener, together with whether anything is still selected.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.b.a.ChargeNote;
import com.psapp_bodyfactory.R;

import java.util.ArrayList;
import java.util.List;

public class PendingPaymentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ChargeNote> payments;
    private List<ChargeNote> selected;
    private Context context;

    /**
     * True only around the setChecked in onBindViewHolder; the checkbox listener does nothing
     * while it is set.
     */
    public boolean updating;
    private PaymentCheckedListener listener;

    /**
     * The last value given to setSelectAll; binding reads selected, not this flag.
     */
    public boolean selectAll = false;


    public PendingPaymentsAdapter(Context context, List<ChargeNote> payments) {
        this.payments = payments;
        this.context = context;

        selected = new ArrayList<>();
    }


    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_pagos_pendientes,parent,false);
        return new PendingPaymentViewHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChargeNote payment = payments.get(position);

        PendingPaymentViewHolder vh = (PendingPaymentViewHolder)holder;

        String fecha = payment.getDate();
        // Every slash becomes a dash for display; getDate must not return null.
        fecha = fecha.replace("/","-");

        vh.dateText.setText(fecha);
        vh.amountText.setText(payment.getAmount());
        vh.descriptionText.setText(payment.getDescription());

        // Without the flag, setChecked below would run the checkbox listener and report a change
        // to PaymentCheckedListener that the user never made.
        updating = true;

        // A rebound row shows whether its payment is selected; select all has filled or emptied
        // the selection already.
        vh.checkBox.setChecked(selected.contains(payment));

        // Keeps selected in step with the state set just above; contains/remove depend on
        // ChargeNote equality.
        if(vh.checkBox.isChecked() && !selected.contains(payment)) {
            selected.add(payment);
        } else if(!vh.checkBox.isChecked() && selected.contains(payment)) {
            selected.remove(payment);
        }

        updating = false;
    }

    public void setListener(PaymentCheckedListener listener) {
        this.listener = listener;
    }


    /**
     * Selects every payment, shown on screen or not, or none.
     */
    public void setSelectAll(boolean selectAll) {
        // Visible rows keep their old box state until they are rebound, so the adapter must be
        // notified to redraw them. Payments added to the list afterwards are not selected.
        this.selectAll = selectAll;
        selected.clear();
        if (selectAll) {
            selected.addAll(payments);
        }
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the adapter's
     * selection.
     */
    public List<ChargeNote> getSelected() {
        return selected;
    }

    public class PendingPaymentViewHolder extends RecyclerView.ViewHolder {

        protected CheckBox checkBox;
        protected TextView dateText;
        protected TextView amountText;
        protected TextView descriptionText;

        public PendingPaymentViewHolder(View v) {
            super(v);

            checkBox = (CheckBox) v.findViewById(R.id.cb);
            dateText = (TextView) v.findViewById(R.id.fecha);
            amountText = (TextView) v.findViewById(R.id.importe);
            descriptionText = (TextView) v.findViewById(R.id.descripcion);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!updating) {
                        // The payment is looked up by the holder's current position when the event
                        // fires.
                        ChargeNote payment = payments.get(getAdapterPosition());

                        if (isChecked && !selected.contains(payment)) {
                            selected.add(payment);
                        } else if (!isChecked && selected.contains(payment)) {
                            selected.remove(payment);
                        }

                        if (listener != null) {
                            // True while at least one payment stays checked; unchecking the last
                            // one reports false along with that payment.
                            boolean selection = selected.size() > 0;
                            listener.onPaymentChecked(selection, payments.get(getAdapterPosition()));
                        }
                    }
                }
            });

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row flips the box, which then goes through the
                    // checkbox listener just like a direct check.
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb);
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        }

    }

    public interface PaymentCheckedListener {
        void onPaymentChecked(boolean selection, ChargeNote payment);
    }
}
