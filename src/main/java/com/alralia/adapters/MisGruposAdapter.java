/*
 * Supplies a RecyclerView with one row per GrupoDeportivo in the list it was given, each inflated
 * from the adapter_partidos_mis_grupos layout. The row holder only looks up the marco image view,
 * and binding casts the recycled holder to GrupoHolder.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.psapp_bodyfactory.R;
import com.alralia.model.GrupoDeportivo;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MisGruposAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    private Map<Integer, Boolean> foldStates = new HashMap<Integer,Boolean>();
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayNumberFormat = new SimpleDateFormat("dd");
    SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
    
	private List<GrupoDeportivo> grupos;
	private Context context;

	/**
	 * Keeps a reference to the caller's list rather than a copy, so getItemCount() follows later
	 * changes to it, and a null list fails there.
	 */
	public MisGruposAdapter(Context context, List<GrupoDeportivo> items) {
		this.grupos = items;
		this.context = context;
	}
	
	@Override
	public int getItemCount() {
		return grupos.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent to get its layout params, but with attachToRoot false
        // because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_partidos_mis_grupos, parent, false);
		return new GrupoHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		final GrupoHolder holder = (GrupoHolder) viewHolder;
	}
	
	public class GrupoHolder  extends RecyclerView.ViewHolder {

		protected ImageView marcoImage;
		
		public GrupoHolder(View view) {
			super(view);

			marcoImage = (ImageView) view.findViewById(R.id.marco);
		}
	}
}
