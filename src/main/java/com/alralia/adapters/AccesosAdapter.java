/*
 * Feeds a list of Acceso records to an Android list, one row per entry showing its fecha, hora and
 * mensaje. A row is inflated from adapter_accesos only when there is no view to recycle. Its three
 * TextViews are looked up once and kept in a view holder stored as the row's tag, so later binds
 * only set text. The list is kept by reference, not copied, and each item id is its position.
 */
package com.alralia.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.model.Acceso;

import java.util.List;

public class AccesosAdapter extends BaseAdapter {

   private List<Acceso> accesos;
   private Context context;
   public LayoutInflater inflater;

   /**
    * The context must be an Activity, because the cast used to get its LayoutInflater throws
    * ClassCastException otherwise.
    */
   public AccesosAdapter(Context context, List<Acceso> accesos) {
      this.context = context;
      this.accesos = accesos;
      this.inflater = ((Activity) this.context).getLayoutInflater();
   }

   @Override
   public int getCount() {
     return this.accesos.size();
   }

   @Override
   public Object getItem(int position) {
      return this.accesos.get(position);
   }

   @Override
   public long getItemId(int position) {
       return position;
   }

   @Override
   public View getView(int position, View view, ViewGroup parent) {
      AccesoViewHolder holder;

      if (view == null) {
         view = this.inflater.inflate(R.layout.adapter_accesos, parent, false);
         holder = new AccesoViewHolder();
         holder.fecha = (TextView) view.findViewById(R.id.fecha);
         holder.hora = (TextView) view.findViewById(R.id.hora);
         holder.mensaje = (TextView) view.findViewById(R.id.mensaje);

         view.setTag(holder);
      } else {
         holder = (AccesoViewHolder) view.getTag();
      }

      Acceso acceso = this.accesos.get(position);
      holder.fecha.setText(acceso.fecha);
      holder.hora.setText(acceso.hora);
      holder.mensaje.setText(acceso.mensaje);
      return view;
   }

   static class AccesoViewHolder {

      TextView fecha, hora, mensaje;

   }
}
