/*
 * Shows each Partido as a FoldableCard whose cover and detail layouts are filled on bind with
 * activity, zone, date and participant text. The fold state of each adapter position lives in
 * foldStates: the fold listeners record it when an animation ends, onBindViewHolder restores it
 * without animation, and removeItem shifts it when a row is cancelled. The mode passed in decides
 * whether the cancel button appears. Cancelling also walks the card's views so that the
 * OverlayHelper obtained from the adapter's context is applied to whichever one is tapped next.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MisPartidosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * Keyed by adapter position. True is recorded by fold listener onFoldEnd() and false by
     * onUnfoldEnd(); a position with no entry falls through to foldWithoutAnimation() when bound.
     */
    private Map<Integer, Boolean> foldStates = new HashMap<Integer,Boolean>();
    
	private List<Partido> items;
	private Context context;
    /**
     * Compared with modeCover on each bind; any value other than modeCover shows the cancel
     * button.
     */
    private int mode;
    /**
     * Public static but not final, so these values are shared by every adapter, and writing to
     * them changes how every adapter reads mode.
     */
    public static int modeCover = 1;
    public static int modeDefault = 0;

	public MisPartidosAdapter(Context context, List<Partido> items, int mode) {
		this.items = items;
		this.context = context;
        this.mode = mode;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every card is a new FoldableCard built from the adapter's context; the holder inflates the
        // cover and detail layouts into it.
        FoldableCard v = new FoldableCard(
            context);
		return new PartidoHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		Partido partido = items.get(position);
		final PartidoHolder holder = (PartidoHolder) viewHolder;

		// Each text is set only when both the field and the view exist, so a null field leaves
		// whatever a recycled holder showed before.
		if (partido.activityName != null && holder.activityText!=null) {
			holder.activityText.setText(partido.activityName);
		}
		if (partido.zoneName != null && holder.zoneText != null) {
			holder.zoneText.setText(partido.zoneName);
		}
		if (partido.date != null && holder.dateText!=null) {
			// The check is on date but the text shown is displayDate, so a non-null date with a
			// null displayDate clears the field.
			holder.dateText.setText(partido.displayDate);
		}
		
		// The same activity, zone and date are written again to the e-prefixed views, which the
		// holder looks up across the whole card.
		if (partido.activityName!= null && holder.endActivityText!=null) {
			holder.endActivityText.setText(partido.activityName);
		}
		if (partido.zoneName != null && holder.endZoneText != null) {
			holder.endZoneText.setText(partido.zoneName);
		}
		if (partido.date != null && holder.endDateText!=null) {
			holder.endDateText.setText(partido.displayDate);
		}
		
		if (partido.participantsText != null && holder.playersText != null) {
			holder.playersText.setText(partido.participantsText);
		}
        
        if (mode == MisPartidosAdapter.modeCover) {
            holder.cancelButton.setVisibility(View.GONE);
        }
        else {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        
        // Restores the recorded state without animation on a recycled holder. Both branches test
        // isFolded() first, so a card already in the wanted state is left alone.
        if (foldStates.containsKey(position)) {
        	// Comparing the Boolean with true unboxes it; containsKey above guarantees an entry,
        	// and only non-null values are ever stored or moved.
        	if (foldStates.get(position) == true) {
        		if (!holder.foldView.isFolded())
        			holder.foldView.foldWithoutAnimation();
        	}
        	else if (foldStates.get(position) == false) {
        		if (holder.foldView.isFolded())
        			holder.foldView.unfoldWithoutAnimation();
        	}
        }
        else {
        	// A position that has never finished a fold or unfold starts folded.
        	holder.foldView.foldWithoutAnimation();
        }

        // Both listeners are set again on every bind, replacing the previous ones, so their
        // closures refer to this holder.
        holder.foldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (holder.foldView.isFolded())
                    holder.foldView.unfoldWithAnimation();
                else
                	holder.foldView.foldWithAnimation();
            }
        });
        
        holder.foldView.setFoldListener(new FoldableCard.FoldListener() {

            @Override
            public void onUnfoldEnd() {
                // Elevation calls need Lollipop or later; the card is raised to 5 while it
                // animates and dropped to 0 once it settles.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    holder.foldView.setElevation(0);
                // Stores the state under getAdapterPosition() read when the event fires, not the bound position, so
                // it follows the item if rows have shifted since binding.
                foldStates.put(holder.getAdapterPosition(), false);
            }

            @Override
            public void onFoldEnd() {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    holder.foldView.setElevation(0);
                foldStates.put(holder.getAdapterPosition(), true);
            }

            @Override
            public void onUnfoldStart() {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    holder.foldView.setElevation(5);

            }

            @Override
            public void onFoldStart() {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    holder.foldView.setElevation(5);
            }
        });
	}
	
	public class PartidoHolder extends RecyclerView.ViewHolder {

		protected TextView dateText;
		protected TextView activityText;
		protected TextView zoneText;
		protected TextView playersText;
		protected TextView endDateText;
		protected TextView endActivityText;
		protected TextView endZoneText;
        
        protected FoldableCard foldView;
        protected Button cancelButton;
        protected Button detailsButton;
        
        /**
         * Created once per holder; it is applied to the card on cancel and to a leaf view on that
         * view's next click.
         */
        private OverlayHelper clickTracker;
		
		public PartidoHolder(FoldableCard view) {
			super(view);
            this.foldView = view;
            
            // The adapter's context must be an Activity, or this cast throws when the first holder
            // is created.
            this.clickTracker = OverlayHelper.with((Activity) context);

            // setupViews inflates the cover and detail layouts into the card, so the findViewById
            // lookups below must come after it.
            view.setupViews(
            	R.layout.adapter_partidos_list_item_cover,
            	R.layout.adapter_partidos_list_item_detail,
                R.dimen.card_cover_height, itemView.getContext());
            
            dateText = (TextView) view.findViewById(R.id.fechaTV);
            activityText = (TextView) view.findViewById(R.id.actividadTV);
            zoneText = (TextView) view.findViewById(R.id.zonaTV);
            endDateText = (TextView) view.findViewById(R.id.efechaTV);
            endActivityText = (TextView) view.findViewById(R.id.eactividadTV);
            endZoneText = (TextView) view.findViewById(R.id.ezonaTV);
			playersText = (TextView) view.findViewById(R.id.juadoresTV);
            
            cancelButton = (Button) foldView.findViewById(R.id.anularBT);
            detailsButton = (Button) foldView.findViewById(R.id.detallesBT);
            
            // Tapping details toggles the card the same way a tap on the card does.
            detailsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (foldView.isFolded())
                        foldView.unfoldWithAnimation();
                    else
                    	foldView.foldWithAnimation();
                }
            });
            
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the item at the position read at click time, then arms every leaf
                    // view of this card and applies the tracker to the card.
                    removeItem(getAdapterPosition());
                    setupClickables(foldView);
                    clickTracker.apply(foldView);
                }
            });
		}
        
        /**
         * Walks the view tree depth first, and only non-group views get a listener. That listener
         * applies the tracker once and then clears itself. Because the buttons are leaves, the
         * listeners the constructor set on them are replaced here.
         */
        private void setupClickables(View view) {
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    setupClickables(((ViewGroup) view).getChildAt(i));
                }
            } else {

                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickTracker.apply(view);
                        view.setOnClickListener(null);
                    }
                });
            }
        }
        
        /**
         * Drops the fold state and the item at the same index, moves the fold states of the later
         * rows up with them, then notifies through notifyItemRemoved() and notifyItemRangeChanged().
         */
        public void removeItem(int position) {
            foldStates.remove(position);
            items.remove(position);
            // Example: with five items, removing index 1 leaves four, and the loop moves the
            // states at keys 2, 3 and 4 down to 1, 2 and 3; a key with no state stays absent.
            for (int i = position; i < items.size(); i++) {
                Boolean estado = foldStates.remove(i + 1);
                if (estado != null) foldStates.put(i, estado);
            }
            // notifyItemRemoved animates the row away, and notifyItemRangeChanged rebinds the rows
            // from position on so they read the shifted states.
            MisPartidosAdapter.this.notifyItemRemoved(position);
            MisPartidosAdapter.this.notifyItemRangeChanged(position,items.size());
        }
	}
}
