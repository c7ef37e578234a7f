/*
 * Shows Partido items as foldable cards in a RecyclerView. Each card is built in code from a cover
 * layout and a detail layout. foldStates records, per position, whether a card is folded, so a
 * recycled card comes back in the same state. onBindViewHolder fills the text views, restores the
 * fold state and makes a tap toggle it, and the fold listener writes the final state back when an
 * animation ends. The share button hands the card's Partido to the PartidoClickListener, and
 * removeItem drops an item and moves the later fold entries down to match.
 */
package com.alralia.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.model.Partido;

import foldable.card.view.FoldableCard;
import overlay.helper.OverlayHelper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartidosAbiertosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Maps a position to its fold state: TRUE means folded and FALSE unfolded. A missing entry
	 * means the card was never toggled, and it binds as folded. Keys are adapter positions, so
	 * they no longer match their items if the list changes other than through removeItem.
	 */
	private Map<Integer, Boolean> foldStates = new HashMap<>();
	private List<Partido> partidos;
	private Context context;
	private PartidoClickListener listener;

	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE, dd");
	SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
	SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public PartidosAbiertosAdapter(Context context, List<Partido> partidos) {
		this.partidos = partidos;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return partidos.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
		int viewType) {
		// Cards are created in code from the adapter's context instead of being inflated, so
		// viewType is ignored and every row is the same kind.
		FoldableCard card = new FoldableCard(context);
		return new PartidoViewHolder(card);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		final PartidoViewHolder holder = (PartidoViewHolder)viewHolder;

		Partido p = partidos.get(position);
		holder.detailsButton.setTag(p);

		// Each view is checked for null because a lookup can miss an id in either layout. A null
		// field on Partido leaves the previous row's text on a recycled card.
		if(p.activityName != null && holder.activityText != null) {
			holder.activityText.setText(p.activityName);
		}

		if(p.zoneName != null && holder.zoneText != null) {
			holder.zoneText.setText(p.zoneName);
		}

		if(p.date != null && holder.dateText != null) {
			holder.dateText.setText(p.displayDate);
		}

		if(p.activityName != null && holder.endActivityText != null) {
			holder.endActivityText.setText(p.activityName);
		}

		if(p.zoneName != null && holder.endZoneText != null) {
			holder.endZoneText.setText(p.zoneName);
		}

		if(p.date != null && holder.endDateText != null) {
			holder.endDateText.setText(p.displayDate);
		}

		if(p.participantsText != null && holder.playersText != null) {
			holder.playersText.setText(p.participantsText);
		}


		// The == test works because autoboxed true and false are the cached Boolean.TRUE and
		// Boolean.FALSE. Example: if position 3 stored FALSE, rebinding it into a folded recycled
		// card unfolds it without animation.
		if (foldStates.containsKey(position)) {
			if (foldStates.get(position) == Boolean.TRUE){
				if (!holder.card.isFolded()) {
					holder.card.foldWithoutAnimation();
				}
			} else if (foldStates.get(position) == Boolean.FALSE && holder.card.isFolded()) {
				holder.card.unfoldWithoutAnimation();
			}
		} else {
			holder.card.foldWithoutAnimation();
		}

		// The tap only starts the animation; the new state is recorded when the animation ends, in
		// the fold listener.
		holder.card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.card.isFolded()) {
					holder.card.unfoldWithAnimation();
				} else {
					holder.card.foldWithAnimation();
				}
			}
		});

		// Replaced on each bind. Elevation is 5 while a fold or unfold animates and returns to 0
		// at the end, on API 21 and up only, where setElevation exists.
		holder.card.setFoldListener(new FoldableCard.FoldListener() {
			@Override
			public void onUnfoldStart() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					holder.card.setElevation(5f);
				}
			}

			@Override
			public void onUnfoldEnd() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					holder.card.setElevation(0f);
				}
				// The position is read when the animation ends, not captured at bind, so the state
				// is saved under the item's current position.
				foldStates.put(holder.getAdapterPosition(), false);
			}

			@Override
			public void onFoldStart() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					holder.card.setElevation(5f);
				}
			}

			@Override
			public void onFoldEnd() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					holder.card.setElevation(0f);
				}
				foldStates.put(holder.getAdapterPosition(), true);
			}
		});
	}

	public void setListener(PartidoClickListener listener) {
		this.listener = listener;
	}

	public interface PartidoClickListener {
		void onPartidoClick(Partido p);
	}

	private class PartidoViewHolder extends RecyclerView.ViewHolder {
		protected TextView dateText;
		protected TextView activityText;
		protected TextView zoneText;

		protected TextView endDateText;
		protected TextView endActivityText;
		protected TextView endZoneText;

		protected TextView playersText;

		protected Button shareButton;
		protected Button detailsButton;

		protected FoldableCard card;	
		private OverlayHelper cardHelper;

		public PartidoViewHolder(FoldableCard card) {
			super(card);
			this.card = card;

			cardHelper = OverlayHelper.with((Activity)context);

			//Body content
			card.setupViews(R.layout.adapter_partidos_abiertos_list_item_cover, R.layout.adapter_partidos_abiertos_list_item_detail, R.dimen.card_cover_height, card.getContext());

			dateText = (TextView) card.findViewById(R.id.fechaTV);
			activityText = (TextView) card.findViewById(R.id.actividadTV);
			zoneText = (TextView) card.findViewById(R.id.zonaTV);

			endDateText = (TextView) card.findViewById(R.id.efechaTV);
			endActivityText = (TextView) card.findViewById(R.id.eactividadTV);
			endZoneText = (TextView) card.findViewById(R.id.ezonaTV);

			playersText = (TextView) card.findViewById(R.id.juadoresTV);

			shareButton = (Button) this.card.findViewById(R.id.share_button);
			detailsButton = (Button) this.card.findViewById(R.id.detallesBT);


			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeItem(getAdapterPosition());
					attachClickListeners(PartidoViewHolder.this.card);
					cardHelper.apply(PartidoViewHolder.this.card);
				}
			});

			//El boton compartir
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks up the Partido at the holder's current position. The listener field is
					// read here, so setListener must run before a tap.
					listener.onPartidoClick(partidos.get(getAdapterPosition()));
				}
			});
		}

		/**
		 * Walks the view tree recursively and gives only leaf views a listener. Each leaf applies
		 * the overlay to itself once, then clears its own listener, so later taps on it do
		 * nothing.
		 */
		private void attachClickListeners(View view) {
			if (view instanceof ViewGroup) {
				ViewGroup viewContainer = (ViewGroup) view;
				for (int i = 0; i < viewContainer.getChildCount(); i++) {
					attachClickListeners(viewContainer.getChildAt(i));
				}
			} else {
				view.setClickable(true);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cardHelper.apply(v);
						v.setOnClickListener(null);
					}
				});
			}
		}

		/**
		 * Removes the item and its fold entry; the fold states of later positions move up with
		 * their items.
		 */
		public void removeItem(int position) {
			foldStates.remove(position);

			partidos.remove(position);
			// Example: with entries {2:T, 3:F, 4:T} in a five-item list, removing position 2 drops
			// key 2, then moves 3 to 2 and 4 to 3, which gives {2:F, 3:T}.
			for (int i = position; i < partidos.size(); i++) {
				Boolean estado = foldStates.remove(i + 1);
				if (estado != null) foldStates.put(i, estado);
			}
			// notifyItemRemoved animates the removed row; the range change rebinds the rows from
			// position on, so their listeners see the shifted positions.
			PartidosAbiertosAdapter.this.notifyItemRemoved(position);
			PartidosAbiertosAdapter.this.notifyItemRangeChanged(position, partidos.size());
		}
	}
}
