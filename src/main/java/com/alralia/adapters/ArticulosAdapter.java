/*
 * Lists Articulo items in a RecyclerView with one checkbox each and keeps the checked articles in
 * seleccionados. A checkbox change may come from binding, from tapping the row, or from the
 * checkbox itself. Each one goes through a single OnCheckedChangeListener, which adds or removes
 * the article and then notifies the OnSelectionChangedListener. Mandatory (obligatorio) articles
 * are forced checked and disabled, and tapping their row only shows a toast.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_bodyfactory.R;
import com.alralia.model.parcel.Articulo;

import java.util.ArrayList;
import java.util.List;

public class ArticulosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

   /**
    * seleccionados starts empty and holds each article at most once; contains and remove match
    * entries through Articulo's equals.
    */
   private List<Articulo> articulos, seleccionados;
   private Context context;
   private OnSelectionChangedListener listener;
   public boolean marcado = false;

   public ArticulosAdapter(Context context, List<Articulo> articulos) {
      this.articulos = articulos;
      this.context = context;
      this.seleccionados = new ArrayList<>();
   }

   /**
    * marcar and desmarcar only change the checkbox; the checked-change listener that this fires is
    * what updates seleccionados.
    */
   private void marcar(Articulo articulo, CheckBox checkBox) {
        checkBox.setChecked(true);
    }

   private void desmarcar(Articulo articulo, CheckBox checkBox) {
        checkBox.setChecked(false);
    }

   @Override
   public int getItemCount() {
      return this.articulos.size();
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_articulos_actividades_libres, viewGroup, false);
      return new ArticuloViewHolder(itemView);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      Articulo articulo = articulos.get(position);
      ArticuloViewHolder articuloViewHolder = (ArticuloViewHolder) holder;
      articuloViewHolder.nombre.setText(articulo.nombre);
      // The price is printed with Float.toString, so 12.5 becomes "12.5€" and 10 becomes "10.0€".
      articuloViewHolder.importe.setText(Float.toString(articulo.precio) + "€");

      // A recycled row shows whether its own article is selected, not the previous row's state.
      articuloViewHolder.checkBox.setChecked(seleccionados.contains(articulo));
      // Los suplementos obligatorios quedan marcados y no se pueden desmarcar
      if (articulo.obligatorio) {
         // Checking the box fires the checked-change listener, which adds the mandatory article to
         // seleccionados if absent, so it is selected as soon as its row is bound.
         this.marcar(articulo, articuloViewHolder.checkBox);
          articuloViewHolder.checkBox.setEnabled(false);
      } else {
          articuloViewHolder.checkBox.setEnabled(true);
      }

   }

   public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
      this.listener = listener;
   }

   /**
    * Returns the live list, not a copy, so callers see later changes and their own edits change
    * the adapter's selection.
    */
   public List<Articulo> getSeleccionados() {
      return this.seleccionados;
   }

   public class ArticuloViewHolder extends RecyclerView.ViewHolder {
      protected CheckBox checkBox;
      protected TextView nombre, importe;

      public ArticuloViewHolder(final View itemView) {
         super(itemView);
         checkBox = (CheckBox) itemView.findViewById(R.id.cb);
         nombre = (TextView) itemView.findViewById(R.id.nombre);
         importe = (TextView) itemView.findViewById(R.id.importe);

          // Registered once per holder; it finds the article from getAdapterPosition when the
          // event happens, so a recycled holder acts on the row it now shows.
          checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                  Articulo article = articulos.get(getAdapterPosition());
                  if (isChecked && !seleccionados.contains(article)) {
                      seleccionados.add(article);
                  } else if (!isChecked && seleccionados.contains(article)) {
                      seleccionados.remove(article);
                  }
                  // An empty selection is reported as null rather than as an empty list, so
                  // listeners must handle null.
                  if (listener != null) {
                      if (seleccionados.size() > 0)
                          listener.onSelectionChanged(seleccionados);
                      else
                          listener.onSelectionChanged(null);
                  }
              }
          });
         // A row tap toggles the checkbox through marcar or desmarcar, which then fires the
         // checked-change listener; a mandatory row shows the SuplementoObligatorio toast instead.
         itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Articulo articulo = articulos.get(getAdapterPosition());
               CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);

               if (articulo.obligatorio) {
                  Toast.makeText(context, R.string.SuplementoObligatorio, Toast.LENGTH_LONG).show();
               } else {
                  if (checkBox.isChecked()) {
                     desmarcar(articulo, checkBox);
                  } else {
                     marcar(articulo, checkBox);
                  }
               }
            }
         });
      }
   }

   public interface OnSelectionChangedListener {

      public void onSelectionChanged(List<Articulo> articulosSeleccionados);
   }
}
