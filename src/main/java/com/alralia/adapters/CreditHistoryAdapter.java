/*
 * Binds a list of CreditEntry items to RecyclerView rows, one row per entry in list order. Each
 * row is inflated from the credit history layout and shows the date, the amount with a euro sign,
 * an optional expiry line and the entry type.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.model.CreditEntry;

import java.util.List;

public class CreditHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Kept by reference, not copied, so later changes to the caller's list show only after the
	 * RecyclerView is notified.
	 */
	private List<CreditEntry> credits;
	private Context context;

	public CreditHistoryAdapter(Context context, List<CreditEntry> credits) {
		this.credits = credits;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return credits.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
		int viewType) {
		View v = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.adapter_historial_creditos,parent,false);
		return new CreditViewHolder(v);
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		CreditEntry credit = credits.get(position);

		CreditViewHolder vh = (CreditViewHolder)holder;
		vh.dateText.setText(credit.displayDate);
		// Float.toString writes the plain float form, so 12.5f shows as "12.5€" and 10f as
		// "10.0€".
		vh.amountText.setText(Float.toString(credit.amount) + "€");

		// An empty expiryDate clears the field rather than leaving it alone, so a recycled row
		// never keeps the previous entry's expiry text. A null expiryDate throws
		// NullPointerException here. The test reads expiryDate, while the text shown comes from
		// displayExpiryDate.
		if(credit.expiryDate.equalsIgnoreCase("")) {
			vh.expiryText.setText("");
		} else {
			vh.expiryText.setText("Caduca en " + credit.displayExpiryDate);
		}

		vh.descriptionText.setText(credit.type);
	}



	public class CreditViewHolder extends RecyclerView.ViewHolder {

		protected TextView dateText;
		protected TextView amountText;
		protected TextView expiryText;
		protected TextView descriptionText;


		public CreditViewHolder(View v) {
			super(v);

			dateText = (TextView) v.findViewById(R.id.fecha);
			amountText = (TextView) v.findViewById(R.id.importe);
			expiryText = (TextView) v.findViewById(R.id.fechaCaducidad);
			descriptionText = (TextView) v.findViewById(R.id.descripcion);
		}

	}

}
