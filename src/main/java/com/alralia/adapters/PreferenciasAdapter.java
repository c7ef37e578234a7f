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

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows each row as a b.a.a.a_2 card with communication preference switches, keeping a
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
        
        b.a.a.a_2 v = new b.a.a.a_2(context);
        
		return new PreferenciasHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		
		final PreferenciasHolder holder = (PreferenciasHolder) viewHolder;
        
        // Restores the saved fold state on rebind. A position with no entry falls through to b().
        if (foldStates.containsKey(position)) {
        	if (foldStates.get(position) == true) {
        		if (!holder.foldView.a())
        			holder.foldView.b();
        	}
        	else if (foldStates.get(position) == false) {
        		if (holder.foldView.a())
        			holder.foldView.c();
        	}
        }
        else {
        	holder.foldView.b();
        }

        holder.foldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (holder.foldView.a()) {
                	holder.foldView.e();
                }
                else{
                	holder.foldView .d();
                }
                
            }
        });
	}
	
	/**
	 * Calls e() on the given card; generalSwitch uses this when its a() animation callback fires.
	 */
	public void unfoldCard( b.a.a.a_2 card) {
		card.e();
	}
	
	public class PreferenciasHolder extends RecyclerView.ViewHolder {
		
        protected b.a.a.a_2 foldView;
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

		public PreferenciasHolder(b.a.a.a_2 view) {
			super(view);
            this.foldView = view;

            view.a(
            	R.layout.adapter_partidos_preferencias_comunicacion_cover,
            	R.layout.adapter_partidos_preferencias_comunicacion_detail,
                R.dimen.card_cover_height, itemView.getContext());
            
            // Registered before the switches are looked up below, so b() and c() rely on those
            // fields being filled before any fold event fires.
            foldView.setFoldListener(new b.a.a.a_2.a_3() {

                @Override
                public void b() {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        foldView.setElevation(0);
                    foldStates.put(e(), false);
                    // b() sets generalSwitch2 to true, while c() sets generalSwitch to false only
                    // on Lollipop and later, so on older devices generalSwitch is not reset.
                    generalSwitch2.setState(true);
                }

                @Override
                public void d() {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        foldView.setElevation(0);
                    foldStates.put(e(), true);
                }

                @Override
                public void c() {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        foldView.setElevation(5);
                        generalSwitch.setState(false);
                    }
                }

                @Override
                public void a() {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        foldView.setElevation(5);

                }
            });
            generalSwitch = (FunSwitch) foldView.findViewById(R.id.generalSwitch);
            generalSwitch2 = (FunSwitch) foldView.findViewById(R.id.generalSwitch2);
            
            
            generalSwitch.setOnAnimationListener(new FunSwitch.a_2() {

				@Override
				public void a() {
					unfoldCard(foldView);
					
				}

				@Override
				public void b() {
					
				}
			});
            
            generalSwitch2.setOnAnimationListener(new FunSwitch.a_2() {

				@Override
				public void a() {
					foldView.d();
					
				}

				@Override
				public void b() {
					
				}
			});
            bindSwitches();
		}
		
		/**
		 * Keeps the two switches mutually exclusive: turning one off by touch animates the other;
		 * touches are swallowed while either is in its a state.
		 */
		private void bindSwitches() {
			
			preferenciasSwitch = (FunSwitch) foldView.findViewById(R.id.acordeMisPreferenciasSwitch);
			todosSwitch = (FunSwitch) foldView.findViewById(R.id.todosSwitch);
            
            preferenciasSwitch.setState(true);
            
            preferenciasSwitch.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					// Returning true consumes the touch, so neither switch can be toggled by the
					// user while either one has a set.
					if (preferenciasSwitch.a || todosSwitch.a)
						return true;
					preferenciasChanged = true;
					return false;
				}
			});
            
            todosSwitch.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (preferenciasSwitch.a || todosSwitch.a)
						return true;
					todosChanged = true;
					return false;
				}
			});
            
            preferenciasSwitch.setOnAnimationListener(new FunSwitch.a_2() {
				
				@Override
				public void b() {
					if (preferenciasChanged) {
						todosSwitch.a();
						preferenciasChanged = false;
					}
					
				}
				
				@Override
				public void a() {
					
				}
			});
            
            todosSwitch.setOnAnimationListener(new FunSwitch.a_2() {
				
				@Override
				public void b() {
					// The extra !preferenciasSwitch.a check stops toggling preferences when it is
					// already in its a state, avoiding a loop between the two switches.
					if (todosChanged && !preferenciasSwitch.a){
						preferenciasSwitch.a();
						todosChanged = false;
					}
				}
				
				@Override
				public void a() {
					
				}
			});
		}
	}
}
