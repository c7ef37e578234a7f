/*
 * Lists ReservationService items with a formatted start day, the zone, the service name with its
 * start hour, and the monitor. It parses and formats the start time the same way as the
 * reservation list, but takes the word joining day and month from the de string resource. Row
 * clicks go to the OnServicioClickListener, which must be set before any row is tapped.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b.a.ReservationService;
import com.psapp_bodyfactory.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ServiciosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
	SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
	SimpleDateFormat dayNumberFormat = new SimpleDateFormat("dd");
	SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");

	private List<ReservationService> items;
	private Context context;

	private ServiciosAdapter.OnServicioClickListener listener;

	public ServiciosAdapter(Context context, List<ReservationService> items) {
		this.items = items;
		this.context = context;
	}

	public interface OnServicioClickListener {
		void onServicioClick(ReservationService servicio);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.adapter_servicios, parent, false);
		return new ServicioHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		ReservationService servicio = items.get(position);
		final ServicioHolder holder = (ServicioHolder) viewHolder;

		Date date = null;
		try {
			date = dateTimeFormat.parse(servicio.getStartTime().replace("T", " "));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Example: for a Monday the 5th of March in an English locale, this builds "Monday, 05",
		// then the de string, then "March".
		String dia = dayFormat.format(date).substring(0,1).toUpperCase() + dayFormat.format(date).substring(1) + " " +
                context.getString(R.string.de) + " " +monthFormat.format(date).substring(0,1).toUpperCase() +
                monthFormat.format(date).substring(1);

		// Only days 1 to 9 have a leading zero to strip.
		if (Integer.parseInt(dayNumberFormat.format(date)) < 10)
			dia = dia.replace("0","");

		holder.startDateText.setText(dia);
		holder.zoneText.setText(servicio.getZone());
		holder.activityText.setText(servicio.getService() + " - " + context.getString(R.string.Hora) + ": " + hourFormat.format(date));
		// The monitor is set as given, with no null check.
		holder.monitorText.setText(servicio.getMonitor());

	}

	public void setOnServicioClickListener(ServiciosAdapter.OnServicioClickListener listener) {
		this.listener = listener;
	}

	public class ServicioHolder  extends RecyclerView.ViewHolder {

		protected TextView startDateText;
		protected TextView activityText;
		protected TextView zoneText;
		protected TextView monitorText;

		public ServicioHolder(View view) {
			super(view);

			startDateText = (TextView) view.findViewById(R.id.fechaInicio);
			activityText = (TextView) view.findViewById(R.id.actividad);
			zoneText = (TextView) view.findViewById(R.id.zona);
			monitorText = (TextView) view.findViewById(R.id.monitor);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Calls the listener directly, so setOnServicioClickListener must run before
					// the first click.
					listener.onServicioClick(items.get(getAdapterPosition()));
				}
			});
		}
	}
}
