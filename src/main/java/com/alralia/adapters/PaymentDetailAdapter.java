/*
 * Shows one PaymentDetail as a RecyclerView list made of sections: a receipt header, one row per
 * concept, a middle separator, one row per tax breakdown, and a footer of totals. The caller
 * passes types, which holds one view type per position: 0 header, 1 concept, 2 separator, 3
 * breakdown, 4 footer. getItemViewType, onCreateViewHolder and onBindViewHolder all read types.
 * The bind step turns a position back into a list index by subtracting where that section starts,
 * so types has to match the list sizes in detail.
 */
package com.alralia.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.model.PaymentConcept;
import com.alralia.model.PaymentDetail;
import com.alralia.model.ReciboIva;

public class PaymentDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private PaymentDetail detail;
    /**
     * Must hold at least 3 + concepts + ivas entries, in the section order; a shorter array throws
     * ArrayIndexOutOfBoundsException at the first missing position.
     */
    int[] types;
    int taxOffset;

    public PaymentDetailAdapter(PaymentDetail detail, int[] types) {
        this.detail = detail;
        this.types = types;

        // Start position of the breakdown rows: one header, then the concepts, then one separator.
        // Example: 2 concepts give 1 + 2 + 1 = 4, so positions 4 and 5 show ivas 0 and 1. This is
        // computed once here and not again if the concept list changes later.
        taxOffset = 1 + detail.conceptos.size() + 1;
    }


    @Override
    public int getItemCount() {
        // Three fixed rows (header, separator, footer) plus both lists; 2 concepts and 2 ivas make
        // 7 rows, at positions 0 to 6.
        return detail != null ? (3 + detail.conceptos.size() + detail.ivas.size()) : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return types[position];
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;


        // Only types 0 to 4 produce a holder; any other value returns null.
        switch (viewType) {
            case 0:
                v= LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cabecera_detalles_pago,parent,false);
                vh = new ReceiptViewHolder(v);
                break;
            case 1:
                v= LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_detalles_pagos_concepto,parent,false);
                vh = new ConceptViewHolder(v);
                break;
            case 2:
                v= LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.footer_detallepago_entremedio,parent,false);
                vh = new MiddleFooterViewHolder(v);
                break;
            case 3:
                v= LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_detalles_pagos_desglose,parent,false);
                vh = new BreakdownViewHolder(v);
                break;
            case 4:
                v= LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.footer_detallepago,parent,false);
                vh = new FooterViewHolder(v);
                break;
        }

        return vh;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = types[position];

        switch (viewType) {
            case 0:
                ReceiptViewHolder receiptViewHolder = (ReceiptViewHolder)holder;
                receiptViewHolder.receiptText.setText(detail.recibo);
                receiptViewHolder.dateText.setText(detail.fecha);
                receiptViewHolder.codeText.setText(detail.codigoCliente);
                break;
            case 1:
                ConceptViewHolder conceptViewHolder = (ConceptViewHolder)holder;

                // Concepts start right after the header at position 1, so position 1 maps to index
                // 0.
                PaymentConcept concept = detail.conceptos.get(position - 1);

                conceptViewHolder.conceptText.setText(concept.concepto);
                conceptViewHolder.baseText.setText(concept.base);
                break;
            case 2:
                // Nothing is bound for the separator row.
                break;
            case 3:
                BreakdownViewHolder breakdownViewHolder = (BreakdownViewHolder)holder;

                ReciboIva iva = detail.ivas.get(position - taxOffset);

                breakdownViewHolder.ivaText.setText(iva.iva);
                // Breakdown values are shown as they come, with the euro sign added and no
                // rounding, unlike the footer totals.
                breakdownViewHolder.amountText.setText(iva.importe + "€");
                breakdownViewHolder.baseText.setText(iva.base + "€");
                breakdownViewHolder.subtotalText.setText(iva.subtotal + "€");
                break;
            case 4:
                FooterViewHolder footerViewHolder = (FooterViewHolder)holder;

                // Totals are floats, so they go through enEuros to be rounded to cents.
                footerViewHolder.ivaText.setText(enEuros(detail.totalImporte));
                footerViewHolder.baseTotalText.setText(enEuros(detail.totalBase));
                footerViewHolder.totalText.setText(enEuros(detail.totalSubtotal));
                break;
        }

    }


    public class ReceiptViewHolder extends RecyclerView.ViewHolder {

        protected TextView receiptText;
        protected TextView dateText;
        protected TextView codeText;

        public ReceiptViewHolder(View v) {
            super(v);

            receiptText = (TextView) v.findViewById(R.id.recibo);
            dateText = (TextView) v.findViewById(R.id.fecha);
            codeText = (TextView) v.findViewById(R.id.codigo);
        }
    }


    public class ConceptViewHolder extends RecyclerView.ViewHolder {

        protected TextView conceptText;
        protected TextView baseText;

        public ConceptViewHolder(View v) {
            super(v);

            conceptText = (TextView) v.findViewById(R.id.concepto);
            baseText = (TextView) v.findViewById(R.id.base);
        }
    }

    public class BreakdownViewHolder extends RecyclerView.ViewHolder {

        protected TextView ivaText;
        protected TextView baseText;
        protected TextView amountText;
        protected TextView subtotalText;

        public BreakdownViewHolder(View v) {
            super(v);

            ivaText = (TextView) v.findViewById(R.id.iva);
            baseText = (TextView) v.findViewById(R.id.base);
            amountText = (TextView) v.findViewById(R.id.importe);
            subtotalText = (TextView) v.findViewById(R.id.subtotal);
        }
    }


    public class MiddleFooterViewHolder extends RecyclerView.ViewHolder {

        protected TextView ivaText;
        protected TextView baseText;
        protected TextView amountText;
        protected TextView subtotalText;

        public MiddleFooterViewHolder(View v) {
            super(v);

            ivaText = (TextView) v.findViewById(R.id.iva);
            baseText = (TextView) v.findViewById(R.id.base);
            amountText = (TextView) v.findViewById(R.id.importe);
            subtotalText = (TextView) v.findViewById(R.id.subtotal);
        }
    }


    public class FooterViewHolder extends RecyclerView.ViewHolder {


        protected TextView baseTotalText;
        protected TextView ivaText;
        protected TextView totalText;

        public FooterViewHolder(View v) {
            super(v);

            baseTotalText = (TextView) v.findViewById(R.id.baseimponible);
            ivaText = (TextView) v.findViewById(R.id.iva);
            totalText = (TextView) v.findViewById(R.id.total);
        }
    }

    /** A float sum as the app writes amounts ("14.7€"), rounded to cents so no float noise shows. */
    private static String enEuros(float suma) {
        // Example: 12.3456f times 100 is about 1234.56; Math.round gives 1235, and dividing by
        // 100f gives 12.35, shown as "12.35€". A whole 10 shows as "10.0€". Math.round(float)
        // returns an int, so sums above about 21474836.47 are clamped.
        return Float.toString(Math.round(suma * 100) / 100f) + "€";
    }
}
