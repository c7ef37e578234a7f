/*
 * Lists FechaDisponible entries as a start hour and a count of free zones, and hands a clicked
 * entry to the OnTiempoReservaClickListener. The fecha string is parsed like the other date lists,
 * with any T turned into a space, and only its HH:mm part is shown.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.model.parcel.FechaDisponible;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TiempoReservasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
	SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
	SimpleDateFormat dayNumberFormat = new SimpleDateFormat("dd");
	SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");

	private List<FechaDisponible> items;
	private Context context;

	private TiempoReservasAdapter.OnTiempoReservaClickListener listener;

	public TiempoReservasAdapter(Context context, List<FechaDisponible> items) {
		this.items = items;
		this.context = context;
	}

	public interface OnTiempoReservaClickListener {
		void onTiempoReservaClick(FechaDisponible fecha);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.adapter_tiempo_reservas, parent, false);
		return new TiempoReservaHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		FechaDisponible fecha = items.get(position);
		final TiempoReservaHolder holder = (TiempoReservaHolder) viewHolder;

		Date date = null;
		try {
			// A failed parse prints the trace and leaves date null before formatting.
			date = dateTimeFormat.parse(fecha.fecha.replace("T", " "));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String dia = dayFormat.format(date).substring(0,1).toUpperCase() + dayFormat.format(date).substring(1) + " " +
				context.getString(R.string.de) + " " +
				monthFormat.format(date).substring(0,1).toUpperCase() + monthFormat.format(date).substring(1);

		if (Integer.parseInt(dayNumberFormat.format(date)) < 10)
			dia = dia.replace("0","");

		// For an entry starting at 18:00, the start text is just "18:00".
		String hora = hourFormat.format(date);

		holder.startDateText.setText(hora);
		// Shows the number of entries in zonas, for example "ZonasLibres: 3" when three zones
		// are listed; a null list throws here.
		holder.freeZonesText.setText(context.getString(R.string.ZonasLibres) +": " + fecha.zonas.size());
	}

	/**
	 * Must be set before any row is clicked, since the click handler calls it without a check.
	 */
	public void setOnTiempoReservaClickListener(TiempoReservasAdapter.OnTiempoReservaClickListener listener) {
		this.listener = listener;
	}

	public class TiempoReservaHolder  extends RecyclerView.ViewHolder {

		protected TextView startDateText;
		protected TextView freeZonesText;

		public TiempoReservaHolder(View view) {
			super(view);

			startDateText = (TextView) view.findViewById(R.id.fechaInicio);
			freeZonesText = (TextView) view.findViewById(R.id.zonasLibres);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Uses the position read at click time, so the entry matches the list after
					// insertions or removals.
					listener.onTiempoReservaClick(items.get(getAdapterPosition()));
				}
			});
		}
	}
}
