/*
 * Binds a list of ClaseColectiva classes to list rows and reports taps through an
 * OnActividadClickListener. For each row, getView recycles or inflates the view, picks text
 * colours by installation id, and fills name, start time, room and occupancy. It shows the class
 * image through ImageLoader or falls back to the logo, and shows the place marker when the person
 * holds a booking. It then colours a status strip from capacity, booking reason and profile, draws
 * borders in the class colour, and toggles the puedeReservar indicator. Row clicks are wired only
 * while AppSettings.userProfile is set.
 */
package com.alralia.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.gestores.ImageLoader;
import com.alralia.model.ClaseColectiva;
import com.alralia.util.AppSettings;

import java.util.List;

public class ActividadesAdapter extends BaseAdapter {

   private List<ClaseColectiva> actividades;
   private Context context;
   public LayoutInflater inflater;
   /**
    * One ImageLoader per adapter, created in the constructor and shared by every row.
    */
   public ImageLoader gestor;
   /**
    * Read when a row is clicked rather than when it is bound, so a listener set after rows exist
    * still gets clicks; while null, clicks do nothing.
    */
   private OnActividadClickListener listener;

   /**
    * The context must be an Activity, since its LayoutInflater is obtained by casting.
    */
   public ActividadesAdapter(Context context, List<ClaseColectiva> actividades) {
      this.context = context;
      this.actividades = actividades;
      this.inflater = ((Activity) this.context).getLayoutInflater();
      gestor = new ImageLoader(context);
   }

   /**
    * Takes five characters from offset 11, so horaInicio must be at least 16 characters long; for
    * "2020-01-31T18:30:00" it gives "18:30". Shorter strings throw.
    */
   private String extractHora(String fechaHora) {
      String hora = fechaHora.substring(11);
      hora = hora.substring(0, 5);

      return hora;
   }

   public void setOnItemClickListener(OnActividadClickListener listener) {
      this.listener = listener;
   }

   @Override
   public int getCount() {
      return this.actividades.size();
   }

   @Override
   public Object getItem(int position) {
      return this.actividades.get(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   /**
    * The NewApi lint warning is suppressed because setBackground is only called inside the
    * JELLY_BEAN version check.
    */
   @SuppressLint("NewApi")
   @Override
   public View getView(int position, View view, ViewGroup parent) {
      ActividadViewHolder holder;

      if (view == null) {
         view = this.inflater.inflate(R.layout.adapter_actividades_colectivas, parent, false);
         holder = new ActividadViewHolder();
         holder.progressBar = (ProgressBar) view.findViewById(R.id.pb1);
         holder.nombre = (TextView) view.findViewById(R.id.nombre);
         holder.imagen = (ImageView) view.findViewById(R.id.imagen);
         holder.marcador = (ImageView) view.findViewById(R.id.marcador);
         holder.hora = (TextView) view.findViewById(R.id.hora);
         holder.sala = (TextView) view.findViewById(R.id.sala);
         holder.plaza = (TextView) view.findViewById(R.id.plaza);
         holder.puedeReservar = view.findViewById(R.id.puedeReservar);
         holder.fondoEstado = view.findViewById(R.id.fondoEstado);
         //Para control de ocupación de actividades colectivas
         holder.ocupacion = (TextView) view.findViewById(R.id.ocupacionTV);
         view.setTag(holder);
      } else {
         holder = (ActividadViewHolder) view.getTag();
      }

      final ClaseColectiva clase = this.actividades.get(position);
      
      // The four listed installation ids get letraNavigation for the row text, and every other
      // installation gets fondoNavigation; the colours are applied again on every bind.
      if(AppSettings.installationId == 5212 || AppSettings.installationId == 9242 || 
         AppSettings.installationId == 9212 || AppSettings.installationId == 5242){
          holder.hora.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
          holder.sala.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
          holder.nombre.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
          holder.ocupacion.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
      }else{
          holder.hora.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.fondoNavigation, null));
          holder.sala.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.fondoNavigation, null));
          holder.nombre.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.fondoNavigation, null));
          holder.ocupacion.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.fondoNavigation, null));
      }

      holder.nombre.setText(clase.nombre);
      holder.hora.setText(this.extractHora(clase.horaInicio));
      holder.sala.setText(clase.nombreZona);
      //Para control de ocupación de actividades colectivas
      holder.ocupacion.setText("Ocupación: " + clase.reservasHechas + "/" + clase.capacidad);

      // With an image, the image id, its modification date, the ImageView and the row's progress
      // bar are handed to ImageLoader; without one, the logo resource is shown.
      if (clase.tieneImagen) {
         gestor.displayImageOfType(clase.idImagen, holder.imagen, holder.progressBar, clase.fechaModificacionImagen, 0);
      }else
         holder.imagen.setImageResource(R.drawable.logo);

      // Both branches set visibility, so a recycled row never keeps another class's marker.
      // INVISIBLE rather than GONE keeps the marker and place label taking up their space.
      if (clase.reservadaPorLaPersona) {
         holder.marcador.setVisibility(View.VISIBLE);
         holder.plaza.setVisibility(View.VISIBLE);
         holder.plaza.setText(clase.nombrePlaza);
         holder.plaza.setTextColor(clase.color);
      } else {
         holder.marcador.setVisibility(View.INVISIBLE);
         holder.plaza.setVisibility(View.INVISIBLE);
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          // A full class, with reservasHechas at or above capacidad (20 of 20, say), is red
          // whatever else holds. Otherwise the #66cc66 colour is used, or transparent when the
          // condition below fails.
          if(clase.capacidad <= clase.reservasHechas) {
             holder.fondoEstado.setBackgroundColor(Color.RED);
          }else if((AppSettings.userProfile != null && clase.razonReserva == null) || (AppSettings.userProfile == null) || clase.reservadaPorLaPersona){
              holder.fondoEstado.setBackgroundColor(Color.parseColor("#66cc66"));
          }else{
              holder.fondoEstado.setBackgroundColor(Color.TRANSPARENT);
          }

          // Runs after the capacity check, so this exact reason, matched ignoring case, replaces
          // even the red full-class colour with #0099cc.
          if(clase.razonReserva != null && clase.razonReserva.equalsIgnoreCase("No se puede reservar la clase desde la App"))
              holder.fondoEstado.setBackgroundColor(Color.parseColor("#0099cc"));

          // Each bind builds fresh drawables with a 9-pixel stroke in the class colour: one for
          // the row background, filled with letraNavigation, and a separate white-filled one for
          // the image.
          GradientDrawable shape = new GradientDrawable();
          shape.setColor(ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
          shape.setStroke(9, clase.color);
          view.setBackground(shape);

          GradientDrawable shapeImagen = new GradientDrawable();
          shapeImagen.setColor(Color.WHITE);
          shapeImagen.setStroke(9, clase.color);
          holder.imagen.setBackground(shapeImagen);

      }
      // && binds tighter than ||, so this is the same test as the #66cc66 status colour. The
      // indicator is hidden when there is no booking reason, no profile, or the class is already
      // booked, and shown otherwise; unlike the colouring above, this runs on every Android
      // version.
      if(AppSettings.userProfile != null && clase.razonReserva == null || (AppSettings.userProfile == null) || clase.reservadaPorLaPersona)
          holder.puedeReservar.setVisibility(View.INVISIBLE);
      else
          holder.puedeReservar.setVisibility(View.VISIBLE);

      // While a profile exists, each bind sets a new listener capturing this row's clase,
      // replacing the earlier one, so a recycled view reports the class it now shows.
      if (AppSettings.userProfile != null) {
         view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (listener != null) {
                  listener.onActividadClick(clase);
               }
            }
         });
      }

      return view;
   }

   /**
    * Holds a row's child views, found once at inflation and reused through the view tag.
    */
   static class ActividadViewHolder {

      TextView nombre, hora, sala, plaza, ocupacion;
      ImageView imagen, marcador;
      ProgressBar progressBar;
      View puedeReservar;
      View fondoEstado;

   }

   /**
    * Receives the ClaseColectiva of the tapped row.
    */
   public interface OnActividadClickListener {

      public void onActividadClick(ClaseColectiva actividad);

   }
}
