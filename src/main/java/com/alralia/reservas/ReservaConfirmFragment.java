/*
 * Shows a booking before it is confirmed: its day, time range, zone, activity, a spinner of
 * duration and price options, a list of extra items and a running total. The ReservaDetallada is
 * read from the arguments in onCreate, the views are found in onCreateView, and bindReserva fills
 * them on every onResume. The spinner listener, onSelectionChanged and the book button each work
 * out the price again by parsing the chosen spinner label back into minutes and euros. The button
 * picks a payment type, and reservar then builds a request URL and hands it to the host activity
 * through ReservaRequestListener.
 */
package com.alralia.reservas;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.psapp_bodyfactory.R;
import com.alralia.adapters.ArticulosAdapter;
import com.alralia.util.AppSettings;
import com.alralia.custom.LLayoutWrapContentManager;
import com.alralia.gestores.SecureHasher;
import com.alralia.model.parcel.Articulo;
import com.alralia.model.parcel.DuracionOpcion;
import com.alralia.model.reservas.ReservaDetallada;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ReservaConfirmFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReservaConfirmFragment extends Fragment implements ArticulosAdapter.OnSelectionChangedListener {

    private ReservaDetallada reserva;
    /**
     * Start of the booking, set by bindReserva. The spinner listener adds the chosen minutes to it
     * to show the end time.
     */
    Date fechaInicio;

    private TextView fechaText;
    private TextView horaText;
    private TextView zonaText;
    private TextView actividadText;
    private TextView precioText;

    private ReservaRequestListener listener;

    private RecyclerView recyclerView;
    private ArticulosAdapter articulosAdapter;

    private Spinner duracionSpinner;

    /**
     * The parse pattern has a space where the booking text has a 'T', so callers swap the 'T' for
     * a space before parsing. The patterns use the default locale, so weekday and month names come
     * out in the device language.
     */
    SimpleDateFormat formatFechaHora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat formatDiaFecha = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat formatMes = new SimpleDateFormat("MMMM");
    SimpleDateFormat formatDia = new SimpleDateFormat("dd");
    SimpleDateFormat formatHora = new SimpleDateFormat("HH:mm");


    /**
     * Stores the booking under "reservaDetallada", which is the key onCreate reads back, including
     * when the system recreates the fragment.
     */
    public static ReservaConfirmFragment newInstance(ReservaDetallada reserva) {
        ReservaConfirmFragment fragment = new ReservaConfirmFragment();
        Bundle args = new Bundle();
        args.putParcelable("reservaDetallada",reserva);
        fragment.setArguments(args);
        return fragment;
    }

    public ReservaConfirmFragment() {
        // Required empty public constructor
    }

    /**
     * Fills the views from reserva and sets up the duration spinner, the item list and the first
     * price. fecha and fechaFin are both parsed from the same fechaHora. fechaInicio keeps the
     * start, and fechaFin is moved forward by the first duration only.
     */
    private void bindReserva(){
        Date fecha = null, fechaFin = null;
        try {
            fecha = formatFechaHora.parse(reserva.fechaHora.replace("T", " ") );
            fechaFin = formatFechaHora.parse(reserva.fechaHora.replace("T", " ") );
            fechaInicio = fechaFin;
            //Para saber la hora
            Calendar c = Calendar.getInstance();
            c.setTime(fechaFin);
            // If duraciones is empty, get(0) throws and is caught here, so fechaFin keeps the
            // start time. If the list is not empty, a 10:00 start with a 60-minute first option
            // shows 10:00 - 11:00, which matches the spinner's default first item.
            c.add(Calendar.MINUTE, reserva.duraciones.get(0).minutos);
            fechaFin = c.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Capitalises the first letter of both the "weekday, dd" text and the month name, and
        // joins them with the R.string.de word.
        String fechaString = formatDiaFecha.format(fecha).substring(0,1).toUpperCase() +
                formatDiaFecha.format(fecha).substring(1)
                + " " + getString(R.string.de) + " " +
                formatMes.format(fecha).substring(0,1).toUpperCase() +
                formatMes.format(fecha).substring(1);
        //Improvisado para eliminar el cero de los dias anteriores al dia 10.
        if (Integer.parseInt(formatDia.format(fecha)) < 10) {
            fechaString = fechaString.replace("0", "");
        }

        fechaText.setText(Html.fromHtml("<b>" + getString(R.string.Fecha) + ": </b>"  + fechaString));

        String horaString = "<b>" + getString(R.string.Hora) + ":</b> " + formatHora.format(fecha) + " - " + formatHora.format(fechaFin);
        horaText.setText(Html.fromHtml(horaString));
        zonaText.setText(Html.fromHtml("<b>" + getString(R.string.Zona) + ": </b>" + reserva.zona));
        actividadText.setText(reserva.actividad);
        // Each label has the form minutes + " min - " + price + "€", for example "60 min - 12.5€".
        // The other handlers split this on '-' to read the minutes from part 0 and the price from
        // part 1, so the label format and that parsing must change together.
        String[] opcionesDuraciones = new String[reserva.duraciones.size()];

        float total = 0;
        int index = 0;
        if (reserva.duraciones.size() >0) {
            // The starting total is the price of the first duration plus the prices of the items
            // marked obligatorio, which the item list shows already ticked.
            total = total + reserva.duraciones.get(0).precio;
        }

        for (DuracionOpcion duracionOpcion: reserva.duraciones){
            opcionesDuraciones[index] =  duracionOpcion.minutos + " min - "+  duracionOpcion.precio + "€";
            index++;
        }

        //Comprobamos los articulos que aparecen seleccionados
        for (Articulo articulo: reserva.articulos){
            if ( articulo.obligatorio){
                total = total + articulo.precio;
            }
        }

        // The spinner starts on the first label, which is the same duration the initial end time
        // and total use.
        ArrayAdapter<String> adapterCombo = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, opcionesDuraciones);
        adapterCombo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        duracionSpinner.setAdapter(adapterCombo);


        // The item adapter calls onSelectionChanged on this fragment whenever the set of ticked
        // items changes.
        articulosAdapter = new ArticulosAdapter(getContext(), reserva.articulos);
        articulosAdapter.setOnSelectionChangedListener(this);
        LLayoutWrapContentManager llm = new LLayoutWrapContentManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // Turns off the manager's auto-measure option (the setAutoMeasureEnabled(false) call) so the
        // RecyclerView can size itself to fit its content.
        llm.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(articulosAdapter);

        // Shows the starting total, for example a 12.5 duration plus one obligatory item at 3.0
        // gives "15.5€".
        precioText.setText(Float.toString(total) + "€");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vista = inflater.inflate(R.layout.fragment_reservas_confirmar_detalle, container, false);

        fechaText = (TextView) vista.findViewById(R.id.fecha);
        horaText = (TextView) vista.findViewById(R.id.hora);
        zonaText = (TextView) vista.findViewById(R.id.zona);
        actividadText = (TextView) vista.findViewById(R.id.actividad);
        precioText = (TextView) vista.findViewById(R.id.precioTotalTv);
        duracionSpinner = (Spinner) vista.findViewById(R.id.duracionesSp);
        recyclerView = (RecyclerView) vista.findViewById(R.id.recycler_view);

        // Runs whenever the spinner settles on an item, including the first one after setAdapter,
        // and works out both the price and the end time again from the chosen label.
        duracionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(ReservaConfirmFragment.this.getResources().getColor(R.color.letraNavigation));
                String duracion = duracionSpinner.getSelectedItem().toString();
                // "60 min - 12.5€" splits into "60 min " and " 12.5€". Removing '€' and the spaces
                // leaves "12.5" as the price and, further down, "60" as the minutes.
                String[] parts = duracion.split("-");

                float total = 0;
                //Calculamos el precio total de la reserva
                total = total + Float.parseFloat(parts[1].replace("€","").replace(" ",""));
                // Adds the items the adapter reports as selected, the same source the button and
                // onSelectionChanged use, so all three totals agree.
                for (Articulo articulo: articulosAdapter.getSeleccionados()){
                    total = total + articulo.precio;
                }

                precioText.setText(Float.toString(total) + "€");

                //Modificación de la hora.
                //Para saber la hora
                Calendar c = Calendar.getInstance();
                // The end time is the stored start plus the chosen minutes, for example a 10:00
                // start with 90 minutes shows 10:00 - 11:30.
                c.setTime(fechaInicio);
                c.add(Calendar.MINUTE, Integer.parseInt(parts[0].replace("min", "").replace(" ", "")));
                Date fechaFin = c.getTime();

                String horaString = "<b>" + getString(R.string.Hora) + ":</b> " + formatHora.format(fechaInicio) + " - " + formatHora.format(fechaFin);
                horaText.setText(Html.fromHtml(horaString));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final Button button = (Button) vista.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Enviamos datos para reservar la actividad.
                duracionSpinner.getSelectedItem().toString();
                // Reservar

                final List<String> opcionesReserva = new ArrayList<>();
                // Each payment method the booking allows adds one label, in this fixed order. The
                // credit and bonus labels also show the available amount.
                if (reserva.pagoTarjeta){
                    opcionesReserva.add(getString(R.string.PagarTarjeta));
                }
                if (reserva.pagoPaypal){
                    opcionesReserva.add(getString(R.string.PagarPaypal));
                }
                if (reserva.credito > 0){
                    opcionesReserva.add(getString(R.string.PagarCredito) + reserva.credito + "€");
                }
                if (reserva.sesionesBonos > 0){
                    opcionesReserva.add(getString(R.string.PagarBonos) + reserva.sesionesBonos + " " + getString(R.string.sesiones));
                }
                if (reserva.pagoRecepcion){
                    opcionesReserva.add(getString(R.string.PagarRecepcion));
                }

                // Works out the final price again from the chosen duration and the selected items,
                // so it matches the displayed total.
                String duracionSeleccionada = duracionSpinner.getSelectedItem().toString();

                String[] parts = duracionSeleccionada.split("-");
                float precio = Float.parseFloat(parts[1].replace("€","").replace(" ",""));
                String idArticulos = "";
                for (Articulo articulo: articulosAdapter.getSeleccionados()){
                    precio = precio + articulo.precio;
                    // Joins item ids with '|', and the trailing one is cut below. For example, ids
                    // 4 and 9 give "4|9", and no selected items give "".
                    idArticulos = idArticulos  + articulo.id + "|";
                }
                //Quitamos la última |
                if (idArticulos.length() > 0) {
                    idArticulos = idArticulos.substring(0, idArticulos.length() - 1);
                }

                // Minutes of the chosen duration as text, for example "60" from "60 min - 12.5€".
                final String duracionInt = duracionSeleccionada.split("-")[0].replace("min","").replace(" ","");

                // A total of exactly 0 books at once with payment type 5 and shows no payment
                // dialog.
                if (precio == 0){
                    reservar(5, duracionInt, idArticulos, precio);
                } else {
                    // The dialog lists the same labels in the same order, so the tapped index i
                    // selects the matching label.
                    final String[] opcionesReservaArray = opcionesReserva.toArray(new String[opcionesReserva.size()]);
                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, opcionesReservaArray);

                    final float finalPrecio = precio;
                    final String finalIdArticulos = idArticulos;
                    android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setTitle(getActivity().getString(R.string.elijaFormaPago))
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, int i) {
                                    // Maps the tapped label to a payment code by the words it
                                    // contains, so this depends on the text of the payment string
                                    // resources. The checks run in order, so a later match
                                    // overrides an earlier one, and a label that matches none
                                    // keeps -1.
                                    final String opcion = opcionesReservaArray[i];
                                    int opcionNum = -1;
                                    if (opcion.contains("Tarjeta")) {
                                        opcionNum = 0;
                                    }
                                    if (opcion.contains("Paypal")) {
                                        opcionNum = 1;
                                    }
                                    if (opcion.contains("bonos")){
                                        opcionNum = 3;
                                    }
                                    if (opcion.contains("credito")){
                                        opcionNum = 2;
                                    }
                                    if (opcion.contains("complejo")) {
                                        opcionNum = 4;
                                    }

                                    // Paying with bonus sessions (3) is refused when any item is
                                    // selected. A toast is shown and no booking is sent, although
                                    // the dialog still closes.
                                    if (opcionNum == 3 && finalIdArticulos.length() > 0){
                                        Toast.makeText(getContext(), R.string.NosePuedePagarArticulosObligatorios, Toast.LENGTH_LONG).show();
                                    } else {
                                        reservar(opcionNum, duracionInt, finalIdArticulos, finalPrecio);
                                    }
                                    dialogInterface.dismiss();
                                }
                            }).create();
                    dialog.show();
                    // Moves the payment list to its first row.
                    dialog.getListView().setSelection(0);

                }

            }
        });
        return vista;
    }

    /**
     * Builds the booking request URL and passes it to the host activity. importeTotal is the total
     * amount.
     */
    public void reservar(int opcionNum, String duracionInt, String idArticulos, float importeTotal){
        // Creamos url:
        SecureHasher secureHasher = new SecureHasher(SecureHasher.KeyType.Publica, getContext());
        String direccionWSComplete = null;
        try {
            // Only idArticulos is URL-encoded, turning "4|9" into "4%7C9". fechaHora is added as
            // stored. secretKey is produced by SecureHasher from the installation id, using the
            // public key type.
            direccionWSComplete = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "Reservas/PutIntentarReservarPista?" +
                    "tipoDePago=" + opcionNum +
                    "&idInstalacion=" + AppSettings.installationId +
                    "&idActividad=" + reserva.idActividad + "&" +
                    "idPersona=" + AppSettings.userProfile.getIdPersona() + "&" +
                    "idTipoCliente=" + AppSettings.userProfile.getTipoCliente().getId() + "&" +
                    "fechaHoraDeseada="+ reserva.fechaHora +"&" +
                    "duracion="+ duracionInt +"&" +
                    "IDZona=" + reserva.idZona + "&" +
                    "idArticulos=" + URLEncoder.encode(idArticulos, "UTF-8") + "&" +
                    "importeTotal=" + importeTotal + "&"+
                    "secretKey=" + secureHasher.hashIdWithSecret(AppSettings.installationId);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Pedimos conexión
        if (listener != null) {
            // This fragment always sends operation type 1. Once onDetach has cleared the listener,
            // nothing is sent.
            listener.onReservaRequested(direccionWSComplete, opcionNum, 1);
        }
    }

    /**
     * Listener para cuando se debe completar la reserva
     */
    public interface ReservaRequestListener {
        /**
         * Receives the full request URL, the payment code chosen in the dialog (or 5 for a free
         * booking) and the operation type.
         */
        void onReservaRequested(String direccionWSComplete, int opcionNum, int tipoOperacion);
    }

    /**
     * The host activity must implement ReservaRequestListener, or attaching fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            listener = (ReservaRequestListener) context;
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


    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Binding on every resume recreates the spinner and item adapters, so the screen always
        // reflects the stored booking after a return.
        bindReserva();
    }

    @Override
    public void onSelectionChanged(List<Articulo> articulosSeleccionados) {
        float total = 0;
        if (articulosSeleccionados != null) {

            String[] duracionSeleccionada = duracionSpinner.getSelectedItem().toString().split("-");
            total = total + Float.parseFloat(duracionSeleccionada[1].replace("€","").replace(" ",""));

            //Calculamos el precio total de los articulos seleccionados.
            for (Articulo articulo : articulosSeleccionados) {
                total = total + articulo.precio;
            }
            precioText.setText(Float.toString(total) + "€");
        } else {
            String[] duracionSeleccionada = duracionSpinner.getSelectedItem().toString().split("-");
            total = total + Float.parseFloat(duracionSeleccionada[1].replace("€","").replace(" ",""));
            precioText.setText(Float.toString(total) + "€");
        }
    }
}
