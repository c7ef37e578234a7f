/*
 * Shows a summary of one booking given through newInstance: its date, zone, activity, a spinner of
 * durations with prices, and a list of extra articles. It keeps the total price and end time in
 * step with the user's choices. onResume rebuilds everything through actualizarResumen, which
 * parses the booking's start and fills the spinner and list. Picking a duration adds its price to
 * the selected articles' prices and its minutes to the start. A change in the article selection
 * recomputes the total through onSelectionChanged. Both paths read the price back out of the
 * spinner text, which has the form "N min - P€". The confirm button reports to the host, which
 * must implement OnDuracionSeleccionadaListener.
 */
package com.alralia.dialogs.partidos;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.adapters.ArticulosAdapter;
import com.alralia.model.parcel.Articulo;
import com.alralia.model.reservas.ReservaDetallada;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ResumenReservaFragment extends Fragment implements ArticulosAdapter.OnSelectionChangedListener {
    private TextView tvFecha, tvHora, tvZona, tvActividad, tvPrecioTotal;
    private RecyclerView recyclerView;
    /**
     * Rebuilt by every actualizarResumen. The spinner callback reads its current selection of
     * articles.
     */
    private ArticulosAdapter articulosAdapter;
    private Spinner duracionesSpinner;
    private OnDuracionSeleccionadaListener listener;
    /**
     * Filled only in onCreate from the arguments. actualizarResumen uses it without a null check,
     * so the fragment has to be made through newInstance.
     */
    private ReservaDetallada reserva;

    /**
     * Start of the booking, set by actualizarResumen; the spinner callback adds the chosen
     * duration to it for the end time.
     */
    Date fechaReserva;
    SimpleDateFormat formatoFechaHora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Day and month names come from the device's default locale. actualizarResumen capitalises
     * their first letters.
     */
    SimpleDateFormat formatoDiaSemana = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat formatoMes = new SimpleDateFormat("MMMM");
    SimpleDateFormat formatoDia = new SimpleDateFormat("dd");
    SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm");

    public ResumenReservaFragment() { }

    public interface OnDuracionSeleccionadaListener {
        void onConfirmarReserva(String duracionSeleccionada, int precioSeleccionado, int idDuracionSeleccionada);
    }

    public static ResumenReservaFragment newInstance(ReservaDetallada r) {
        ResumenReservaFragment fragment = new ResumenReservaFragment();
        Bundle args = new Bundle();
        args.putParcelable("reservaDetallada", r);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reservas_confirmar_detalle, container, false);
        tvFecha = (TextView) view.findViewById(R.id.fecha);
        tvHora = (TextView) view.findViewById(R.id.hora);
        tvZona = (TextView) view.findViewById(R.id.zona);
        tvActividad = (TextView) view.findViewById(R.id.actividad);
        tvPrecioTotal = (TextView) view.findViewById(R.id.precioTotalTv);
        duracionesSpinner = (Spinner) view.findViewById(R.id.duracionesSp);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        duracionesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //VIEW de la seleccion
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.letraNavigation));
                // Setting an adapter also fires this callback for the first duration, so the total
                // and end time are filled in as soon as the spinner shows.
                String duracion = duracionesSpinner.getSelectedItem().toString();
                // An item without '-' throws on partes[1]; a price using a comma fails in parseFloat.
                String[] partes = duracion.split("-");
                // Example: the item "60 min - 10€" splits into "60 min " and " 10€". Removing €
                // and spaces leaves "10", which parses as 10.0.
                String precio = partes[1];
                precio = precio.replace("€", "").replace(" ", "");
                float precioTotal = 0;
                precioTotal = precioTotal + Float.parseFloat(precio);
                for(Articulo a : articulosAdapter.getSeleccionados()) {
                    // Continuing the example, one selected article priced 3 gives 13.0, and
                    // Float.toString shows it as "13.0€".
                    precioTotal = precioTotal + a.precio;
                }
                tvPrecioTotal.setText(Float.toString(precioTotal) + "€");
                //HORA FIN

                String mins = partes[0].replace("min", "").replace(" ", "");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(fechaReserva);
                // "60 min " becomes "60" once "min" and spaces are removed. With a start at 18:00,
                // the end is 19:00. The hour line then reads the start and end as HH:mm.
                calendar.add(Calendar.MINUTE, Integer.parseInt(mins));
                Date horaFin = calendar.getTime();
                String text = "<b>" + getString(R.string.Hora) + ":</b> " + formatoHora.format(fechaReserva) + " - " + formatoHora.format(horaFin);
                tvHora.setText(Html.fromHtml(text));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Button boton = (Button) view.findViewById(R.id.button);
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // The arguments are fixed: an empty string, 0 and 1. The spinner choice is not
                    // read here.
                    listener.onConfirmarReserva("", 0, 1);
                }
            }
        });
        return view;
    }

    /**
     * Shows the booking as ReservaConfirmFragment does with the same layout: date, zone, activity,
     * its durations in the spinner (whose selection shows the time and the total) and its articles.
     * A booking without a start shows nothing.
     */
    private void actualizarResumen() {
        if (reserva.fechaHora == null) {
            return;
        }
        try {
            // The start comes as date and time joined by "T", and replacing it with a space fits
            // formatoFechaHora. If the text does not parse, the method stops and every field is
            // left unfilled.
            fechaReserva = formatoFechaHora.parse(reserva.fechaHora.replace("T", " "));
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        String dia = formatoDiaSemana.format(fechaReserva);
        String mes = formatoMes.format(fechaReserva);
        // Weekday and month names get an upper-case first letter and are joined around the "de"
        // string.
        String fecha = dia.substring(0, 1).toUpperCase() + dia.substring(1) + " " + getString(R.string.de) + " "
                + mes.substring(0, 1).toUpperCase() + mes.substring(1);
        if (Integer.parseInt(formatoDia.format(fechaReserva)) < 10) {
            // The formats put no digit but the day's two into this text. So for days 1 to 9, this
            // only drops the leading zero, for example "…, 05 …" becomes "…, 5 …".
            fecha = fecha.replace("0", "");
        }
        tvFecha.setText(Html.fromHtml("<b>" + getString(R.string.Fecha) + ": </b>" + fecha));
        tvZona.setText(Html.fromHtml("<b>" + getString(R.string.Zona) + ": </b>" + reserva.zona));
        tvActividad.setText(reserva.actividad);

        String[] opciones = new String[reserva.duraciones.size()];
        for (int i = 0; i < opciones.length; i++) {
            // Builds the "N min - P€" text that the spinner callback and onSelectionChanged split
            // on "-" to get back the minutes and the price.
            opciones[i] = reserva.duraciones.get(i).minutos + " min - " + reserva.duraciones.get(i).precio + "€";
        }
        // Not kept for Back: a spinner given back its choice picks it while measuring, before it
        // has the row that the selection listener colours.
        duracionesSpinner.setSaveEnabled(false);
        ArrayAdapter<String> adapterCombo = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, opciones);
        adapterCombo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        duracionesSpinner.setAdapter(adapterCombo);

        // A new adapter each time means that returning to the fragment starts again from the
        // booking's articles, with no earlier selection kept.
        articulosAdapter = new ArticulosAdapter(getContext(), reserva.articulos);
        articulosAdapter.setOnSelectionChangedListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(articulosAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement OnDuracionSeleccionadaListener, otherwise attaching fails
            // with a ClassCastException.
            listener = (OnDuracionSeleccionadaListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reserva = getArguments().getParcelable("reservaDetallada");
        }
    }

    /**
     * The adapter calls this when its selection changes. The spinner must already have a selected
     * duration, because its text is read without a check. The total is the duration's price plus
     * the price of each article passed in. A null list counts as no articles, giving the
     * duration's price alone.
     */
    @Override
    public void onSelectionChanged(List<Articulo> articulos) {
        if(articulos != null) {
            String duracion = duracionesSpinner.getSelectedItem().toString();
            String[] partes = duracion.split("-");
            String precio = partes[1];
            precio = precio.replace("€", "").replace(" ", "");
            float precioTotal = 0;
            precioTotal = precioTotal + Float.parseFloat(precio);

            for(Articulo a : articulos) {
                precioTotal = precioTotal + a.precio;
            }
            tvPrecioTotal.setText(Float.toString(precioTotal) + "€");
        } else {
            String duracion = duracionesSpinner.getSelectedItem().toString();
            String[] partes = duracion.split("-");
            String precio = partes[1];
            precio = precio.replace("€", "").replace(" ", "");
            float precioTotal = 0;
            precioTotal = precioTotal + Float.parseFloat(precio);
            tvPrecioTotal.setText(Float.toString(precioTotal) + "€");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is rebuilt on every resume, not only the first. This also resets the
        // duration to the first one and clears the article selection.
        actualizarResumen();
    }
}
