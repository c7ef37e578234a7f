package com.alralia.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.carpediem.homer.funswitch.FunSwitch;
import com.psapp_bodyfactory.R;
import com.alralia.model.Partido;

import foldable.card.view.FoldableCard;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows each row as a FoldableCard with communication preference switches, keeping a
 * per-position fold state like the Partido adapters. The Partido items are never read here, only
 * counted.
 */
public class PreferenciasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    private Map<Integer, Boolean> foldStates = new HashMap<Integer,Boolean>();
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayNumberFormat = new SimpleDateFormat("dd");
    SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
    
	private List<Partido> items;
	private Context context;

	public PreferenciasAdapter(Context context, List<Partido> items) {
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        
        FoldableCard v = new FoldableCard(context);
        
		return new PreferenciasHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		
		final PreferenciasHolder holder = (PreferenciasHolder) viewHolder;
        
        // Restores the saved fold state on rebind. A position with no entry falls through to
        // foldWithoutAnimation().
        if (foldStates.containsKey(position)) {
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
        	holder.foldView.foldWithoutAnimation();
        }

        holder.foldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (holder.foldView.isFolded()) {
                	holder.foldView.unfoldWithAnimation();
                }
                else{
                	holder.foldView.foldWithAnimation();
                }
                
            }
        });
	}
	
	/**
	 * Calls unfoldWithAnimation() on the given card; generalSwitch uses this when its
	 * onAnimationStart() callback fires.
	 */
	public void unfoldCard( FoldableCard card) {
		card.unfoldWithAnimation();
	}
	
	public class PreferenciasHolder extends RecyclerView.ViewHolder {
		
        protected FoldableCard foldView;
        protected FunSwitch generalSwitch;
        protected FunSwitch generalSwitch2;
        protected FunSwitch preferenciasSwitch;
        protected FunSwitch todosSwitch;
        
        /**
         * Set by a touch on the matching switch and cleared once the linked switch has been
         * toggled; this lets a user toggle be told apart from a toggle made by code.
         */
        boolean preferenciasChanged = false;
        boolean todosChanged = false;

		public PreferenciasHolder(FoldableCard view) {
			super(view);
            this.foldView = view;

            view.setupViews(
            	R.layout.adapter_partidos_preferencias_comunicacion_cover,
            	R.layout.adapter_partidos_preferencias_comunicacion_detail,
                R.dimen.card_cover_height, itemView.getContext());
            
            // Registered before the switches are looked up below, so onUnfoldEnd() and onFoldStart()
            // rely on those fields being filled before any fold event fires.
            foldView.setFoldListener(new FoldableCard.FoldListener() {

                @Override
                public void onUnfoldEnd() {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        foldView.setElevation(0);
                    foldStates.put(getAdapterPosition(), false);
                    // onUnfoldEnd() sets generalSwitch2 to true, while onFoldStart() sets
                    // generalSwitch to false only on Lollipop and later, so on older devices generalSwitch is not reset.
                    generalSwitch2.setState(true);
                }

                @Override
                public void onFoldEnd() {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        foldView.setElevation(0);
                    foldStates.put(getAdapterPosition(), true);
                }

                @Override
                public void onFoldStart() {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        foldView.setElevation(5);
                        generalSwitch.setState(false);
                    }
                }

                @Override
                public void onUnfoldStart() {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        foldView.setElevation(5);

                }
            });
            generalSwitch = (FunSwitch) foldView.findViewById(R.id.generalSwitch);
            generalSwitch2 = (FunSwitch) foldView.findViewById(R.id.generalSwitch2);
            
            
            generalSwitch.setOnAnimationListener(new FunSwitch.OnAnimationListener() {

				@Override
				public void onAnimationStart() {
					unfoldCard(foldView);
					
				}

				@Override
				public void onAnimationEnd() {
					
				}
			});
            
            generalSwitch2.setOnAnimationListener(new FunSwitch.OnAnimationListener() {

				@Override
				public void onAnimationStart() {
					foldView.foldWithAnimation();
					
				}

				@Override
				public void onAnimationEnd() {
					
				}
			});
            bindSwitches();
		}
		
		/**
		 * Keeps the two switches mutually exclusive: turning one off by touch animates the other;
		 * touches are swallowed while either is animating.
		 */
		private void bindSwitches() {
			
			preferenciasSwitch = (FunSwitch) foldView.findViewById(R.id.acordeMisPreferenciasSwitch);
			todosSwitch = (FunSwitch) foldView.findViewById(R.id.todosSwitch);
            
            preferenciasSwitch.setState(true);
            
            preferenciasSwitch.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					// Returning true consumes the touch, so neither switch can be toggled by the
					// user while either one is animating.
					if (preferenciasSwitch.animating || todosSwitch.animating)
						return true;
					preferenciasChanged = true;
					return false;
				}
			});
            
            todosSwitch.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (preferenciasSwitch.animating || todosSwitch.animating)
						return true;
					todosChanged = true;
					return false;
				}
			});
            
            preferenciasSwitch.setOnAnimationListener(new FunSwitch.OnAnimationListener() {
				
				@Override
				public void onAnimationEnd() {
					if (preferenciasChanged) {
						todosSwitch.toggle();
						preferenciasChanged = false;
					}
					
				}
				
				@Override
				public void onAnimationStart() {
					
				}
			});
            
            todosSwitch.setOnAnimationListener(new FunSwitch.OnAnimationListener() {
				
				@Override
				public void onAnimationEnd() {
					// The extra !preferenciasSwitch.animating check stops toggling preferences when it
					// is already animating, avoiding a loop between the two switches.
					if (todosChanged && !preferenciasSwitch.animating){
						preferenciasSwitch.toggle();
						todosChanged = false;
					}
				}
				
				@Override
				public void onAnimationStart() {
					
				}
			});
		}
	}
}
