/*
 * Shows each ParkingSlot as a row with its name, a type image and a reserved marker, and reports
 * row clicks to an optional OnPlazaClickListener. A slot without a name keeps its row but hides
 * the info layout. Images come from an ImageLoader created with the adapter's context.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.b.a.ParkingSlot;
import com.psapp_bodyfactory.R;
import com.alralia.gestores.ImageLoader;

import java.util.List;

public class PlazasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<ParkingSlot> items;
	private Context context;
    /**
     * Created in the constructor and public, so callers can reach the same loader the rows use.
     */
    public ImageLoader gestorImagenes;
    private OnPlazaClickListener listener;

	public PlazasAdapter(Context context, List<ParkingSlot> items) {
		this.items = items;
		this.context = context;
        gestorImagenes = new ImageLoader(context);
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_plazas, parent, false);
		return new PlazaHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		ParkingSlot parkingSlot = items.get(position);
		final PlazaHolder holder = (PlazaHolder) viewHolder;
		
		// INVISIBLE rather than GONE keeps an unnamed row at its full height.
		if(parkingSlot.getName() != null){
			
			holder.infoLayout.setVisibility(View.VISIBLE);
			
			holder.nameText.setText(parkingSlot.getName());
			// The type id is passed both as an int and as its string form.
			gestorImagenes.displayImageOfType(parkingSlot.getTypeId(), holder.image, holder.progressBar, Integer.toString(parkingSlot.getTypeId()), 1);
			
			// Set on both branches because holders are recycled and would otherwise keep the
			// previous slot's block state.
			if(parkingSlot.isReserved()){
				holder.blockView.setVisibility(View.VISIBLE);
			}else{
				holder.blockView.setVisibility(View.GONE);
			}
		}else{
			holder.infoLayout.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Optional; with no listener set, a click only looks up the item.
     */
    public void setOnPlazaClickListener(OnPlazaClickListener listener) {
        this.listener = listener;
    }
    public interface OnPlazaClickListener {
        void onPlazaClick(ParkingSlot parkingSlot);
    }

	public class PlazaHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		protected ProgressBar progressBar;
		protected ImageView image;
		protected TextView nameText;
		protected View blockView;
		protected RelativeLayout infoLayout;
		
		public PlazaHolder(View view) {
			super(view);
			
			progressBar = (ProgressBar) view.findViewById(R.id.pb1);
			image = (ImageView) view.findViewById(R.id.imagen);
			nameText = (TextView) view.findViewById(R.id.nombre);
			blockView = view.findViewById(R.id.block);
			infoLayout = (RelativeLayout) view.findViewById(R.id.rl1);

            view.setOnClickListener(this);
		}

        @Override
        public void onClick(View v) {
            // Reads the position from getAdapterPosition() when the click fires. The item is read
            // before the null check, so a click always looks up the list even with no listener set.
            ParkingSlot plaza = items.get(getAdapterPosition());
            if (listener != null) {
                listener.onPlazaClick(plaza);
            }
        }
    }
}
