/*
 * Shows one existing reservation: the day written out, the start and end hours, the zone, the
 * activity and the description. The Reservation is read from the arguments in onCreate, the views
 * are found in onCreateView, and bindDetalle fills them on every onResume. The host activity must
 * implement DetalleListener, which declares no methods, so attaching only checks the host's type.
 */
package com.alralia.reservas;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b.a.Reservation;
import com.psapp_bodyfactory.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ReservaDetalleFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReservaDetalleFragment extends Fragment {

    /**
     * Read in onCreate from the "reservaDetallada" argument that newInstance writes.
     */
    private Reservation reserva;

    private DetalleListener listener;

    private TextView fechaText, horaText, zonaText, actividadText, descripcionText;

    /**
     * The parse pattern has a space where the reservation's times have a 'T', so the 'T' is
     * replaced before parsing. Names use the device's default locale.
     */
    SimpleDateFormat formatFechaHora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat formatDiaFecha = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat formatMes = new SimpleDateFormat("MMMM");
    SimpleDateFormat formatDia = new SimpleDateFormat("dd");
    SimpleDateFormat formatHora = new SimpleDateFormat("HH:mm");

    public static ReservaDetalleFragment newInstance(Reservation reserva) {
        ReservaDetalleFragment fragment = new ReservaDetalleFragment();
        Bundle args = new Bundle();
        args.putParcelable("reservaDetallada",reserva);
        fragment.setArguments(args);
        return fragment;
    }

    public ReservaDetalleFragment() {
        // Required empty public constructor
    }

    /**
     * Shows a reservation's date, time range, zone, activity and description. A start or end
     * time that can't be read leaves the day and the hours blank.
     */
    private void bindDetalle(){
        Date fecha = null, fechaFin = null;
        try {
            // Both ends come from the reservation itself, unlike the confirm screen, which works
            // out the end time from a duration.
            fecha = formatFechaHora.parse(reserva.getStartTime().replace("T", " ") );
            fechaFin = formatFechaHora.parse(reserva.getEndTime().replace("T", " ") );
        } catch (Exception e) {
            e.printStackTrace();
            fechaText.setText("");
            horaText.setText("");
            zonaText.setText(reserva.getZone());
            actividadText.setText(reserva.getActivity());
            descripcionText.setText(reserva.getDescription() != null ? reserva.getDescription() : "");
            return;
        }

        // The joining word " de " is written out here rather than taken from a string resource, so
        // it stays the same in every language.
        String fechaString = formatDiaFecha.format(fecha).substring(0,1).toUpperCase() +
                formatDiaFecha.format(fecha).substring(1)
                + " de "  +
                formatMes.format(fecha).substring(0,1).toUpperCase() +
                formatMes.format(fecha).substring(1);
        //Improvisado para eliminar el cero de los dias anteriores al dia 10.
        if (Integer.parseInt(formatDia.format(fecha)) < 10) {
            fechaString = fechaString.replace("0", "");
        }

        fechaText.setText(fechaString);

        // Plain text with no bold label, for example "Hora: 10:00 - 11:30" when R.string.Hora
        // reads "Hora".
        String horaString = getString(R.string.Hora) + ": " + formatHora.format(fecha) + " - " + formatHora.format(fechaFin);
        horaText.setText(horaString);
        zonaText.setText(reserva.getZone());
        actividadText.setText(reserva.getActivity());
        String descripcion = reserva.getDescription();
        if (descripcion != null){
            descripcionText.setText(descripcion);
        } else {
            descripcionText.setText("");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vista = inflater.inflate(R.layout.fragment_reservas_detalle, container, false);

        fechaText = (TextView) vista.findViewById(R.id.fecha);
        horaText = (TextView) vista.findViewById(R.id.hora);
        zonaText = (TextView) vista.findViewById(R.id.zona);
        actividadText = (TextView) vista.findViewById(R.id.actividad);
        descripcionText = (TextView) vista.findViewById(R.id.descripcion);

        return vista;
    }

    public interface DetalleListener {

    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            // Fails with a ClassCastException if the host does not implement DetalleListener.
            listener = (DetalleListener) context;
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
        // Binding happens on resume, after onCreateView has found the views that bindDetalle
        // writes to.
        bindDetalle();
    }
}
