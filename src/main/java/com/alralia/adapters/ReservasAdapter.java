/*
 * Lists Reservation items with a formatted start day, the zone, and the activity followed by the
 * start hour. The start time string is parsed with dateTimeFormat and then formatted again with
 * the day, month, day-number and hour patterns. Row clicks go to the OnReservaClickListener, which
 * must be set before any row is tapped.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b.a.Reservation;
import com.psapp_bodyfactory.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReservasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Each pattern uses the default locale, so day and month names follow the device language.
	 */
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
	SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
	SimpleDateFormat dayNumberFormat = new SimpleDateFormat("dd");
	SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");

	private List<Reservation> items;
	private Context context;

	private ReservasAdapter.OnReservaClickListener listener;

	public ReservasAdapter(Context context, List<Reservation> items) {
		this.items = items;
		this.context = context;
	}

	public interface OnReservaClickListener {
		void onReservaClick(Reservation reservation);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.adapter_reservas, parent, false);
		return new ReservaHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		Reservation reservation = items.get(position);
		final ReservaHolder holder = (ReservaHolder) viewHolder;

		Date date = null;
		try {
			// The start time is expected as yyyy-MM-ddTHH:mm:ss, and the T is replaced with a
			// space to match dateTimeFormat. A start time that is missing or can't be read leaves
			// the day and the hour blank.
			date = dateTimeFormat.parse(reservation.getStartTime().replace("T", " "));
		} catch (Exception e) {
			// On failure the day is cleared and the zone and plain activity are shown without an
			// hour; returning here skips the formatting that needs date.
			e.printStackTrace();
			holder.startDateText.setText("");
			holder.zoneText.setText(reservation.getZone());
			holder.activityText.setText(reservation.getActivity());
			return;
		}

		// Capitalises the first letter of the day and of the month and joins them with " de ".
		// Example: in an English locale, a Monday the 5th of March gives "Monday, 05 de March".
		String dia = dayFormat.format(date).substring(0,1).toUpperCase() + dayFormat.format(date).substring(1) + " de " +
				monthFormat.format(date).substring(0,1).toUpperCase() + monthFormat.format(date).substring(1);

		// Days below 10 lose their leading zero, so "Monday, 05" becomes "Monday, 5"; replace
		// removes every '0' character, and for these days the day number holds the only one.
		if (Integer.parseInt(dayNumberFormat.format(date)) < 10)
			dia = dia.replace("0","");

		holder.startDateText.setText(dia);
		holder.zoneText.setText(reservation.getZone());
		// Builds the activity, " - ", the Hora string, ": " and the HH:mm time, such as 09:30.
		holder.activityText.setText(reservation.getActivity() + " - " + context.getString(R.string.Hora)+ ": " + hourFormat.format(date));
	}

	public void setOnReservaClickListener(ReservasAdapter.OnReservaClickListener listener) {
		this.listener = listener;
	}

	public class ReservaHolder  extends RecyclerView.ViewHolder {

		protected TextView startDateText;
		protected TextView activityText;
		protected TextView zoneText;

		public ReservaHolder(View view) {
			super(view);

			startDateText = (TextView) view.findViewById(R.id.fechaInicio);
			activityText = (TextView) view.findViewById(R.id.actividad);
			zoneText = (TextView) view.findViewById(R.id.zona);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Looks up the item at click time through getAdapterPosition().
					listener.onReservaClick(items.get(getAdapterPosition()));
				}
			});
		}
	}
}
