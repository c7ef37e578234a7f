package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.model.parcel.FechaDisponible;

/**
 * Shows one row per entry of fechaDisponible.zonas and reports taps through OnZonaClickListener. A listener
 * must be set with setZonaClickListener before any row is tapped, because the click handler
 * dereferences it without a check.
 */
public class ZonasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private FechaDisponible fechaDisponible;
    private OnZonaClickListener zonaClickListener;

    public interface OnZonaClickListener {
        void onZonaClick(FechaDisponible.FechaParcelData item);
    }

    public class ZonaViewHolder extends RecyclerView.ViewHolder {
        protected TextView zonaText;
        public ZonaViewHolder(View view) {
            super(view);
            zonaText = (TextView) view.findViewById(R.id.zona);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() is used as the row index into fechaDisponible.zonas, so it has to
                    // match the position the row was bound with in onBindViewHolder.
                    zonaClickListener.onZonaClick(fechaDisponible.zonas.get(getAdapterPosition()));
                }
            });
        }
    }

    public ZonasAdapter(Context context, FechaDisponible fechaDisponible) {
        this.fechaDisponible = fechaDisponible;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // fechaDisponible and its items list must be non-null from construction on, since the count reads
        // them directly.
        return fechaDisponible.zonas.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_zonas, parent, false);
        return new ZonaViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FechaDisponible.FechaParcelData zona = fechaDisponible.zonas.get(position);
        // The cast holds only because onCreateViewHolder always returns a ZonaViewHolder, whatever
        // the view type.
        ZonaViewHolder zonaViewHolder = (ZonaViewHolder) holder;
        zonaViewHolder.zonaText.setText(zona.nombreZona);
    }

    public void setZonaClickListener(OnZonaClickListener zonaClickListener) {
        this.zonaClickListener = zonaClickListener;
    }
}
