/*
 * Collects an activity, a day and a first hour for a booking search, then hands a ready request
 * URL to the host activity. onResume fills the activity spinner with a prompt entry followed by
 * the activity names, and wires the date, weekday and hour fields to picker dialogs. It also
 * resets the day to today and the hour to 6:00. The pickers write back through mostrarFecha and
 * mostrarPrimeraHora. buscarReservas reads the stored day, the shown hour and the spinner choice
 * to build the query. The activity list arrives in newInstance's arguments, and the host must
 * implement OnBuscarReservasListener.
 */
package com.alralia.reservas;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.Actividad;
import com.psapp_bodyfactory.R;
import com.alralia.dialogs.DatePickerFragment;
import com.alralia.dialogs.TimePickerFragment;
import com.alralia.gestores.SecureHasher;
import com.alralia.util.AppSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReservaNuevaFragment extends Fragment {
    private OnBuscarReservasListener listener;
    /**
     * Read from the arguments in onCreate. onResume and buscarReservas iterate it without a null
     * check, so the fragment has to be made through newInstance.
     */
    private List<Actividad> actividades;

    //UI components
    private Spinner actividadesSpinner;
    private TextView fechaTextView;
    private TextView primeraHoraTextView;
    private TextView diaSemanaTextView;
    private Button botonBuscar;

    //Parametros busqueda
    private String fecha;
    /**
     * Picker defaults; hora and minuto are only set in onResume() and are not updated when the user picks
     * a time.
     */
    private int hora;
    private int minuto;
    /**
     * anio, mes and dia are also only set in onResume, so the date picker opens at the date of the
     * last resume. mes is 1-based here, as set from Calendar.MONTH plus 1.
     */
    private int anio;
    private int mes;
    private int dia;

    public interface OnBuscarReservasListener {
        void onBuscarReservas(String url, String nombreActividad, int idActividad, int layout);
    }

    public ReservaNuevaFragment() { }

    /**
     * The list travels in the arguments bundle under "param1" and is read back in onCreate(Bundle).
     */
    public static ReservaNuevaFragment newInstance(ArrayList<Actividad> actividades) {
        ReservaNuevaFragment fragment = new ReservaNuevaFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("param1", actividades);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the day as "d-m-y" without zero padding, as onResume and the picker callback build it.
     * It shows the weekday separately, then the day and the month name. It keeps the text in
     * this.fecha for buscarReservas.
     */
    private void mostrarFecha(String fecha) {
        SimpleDateFormat formatFecha= new SimpleDateFormat("dd-MM-yyyy");
        Date date= null;
        try {
            date = formatFecha.parse(fecha);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat formatDiaSemana= new SimpleDateFormat("EEEE");
        String diaSemana=formatDiaSemana.format(date);
        SimpleDateFormat formatMes= new SimpleDateFormat("MMMM");
        String nombreMes=formatMes.format(date);
        diaSemanaTextView.setText(diaSemana.substring(0, 1).toUpperCase() + diaSemana.substring(1));
        // The first two characters hold the day, with a trailing "-" when the day has one digit.
        // Day 5 gives "5-", and removing "-" leaves "5". Day 15 gives "15" unchanged.
        fechaTextView.setText(fecha.substring(0, 2).replace("-", "") + " " + getString(R.string.de) + " " + nombreMes.substring(0, 1).toUpperCase() + nombreMes.substring(1));
        this.fecha = fecha;
    }

    private void mostrarPrimeraHora(String hora) {
        primeraHoraTextView.setText(hora);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reservas_nueva, container, false);
        actividadesSpinner = (Spinner) view.findViewById(R.id.actividadesSp);
        fechaTextView = (TextView) view.findViewById(R.id.fechaTv);
        primeraHoraTextView = (TextView) view.findViewById(R.id.primeraHora);
        diaSemanaTextView = (TextView) view.findViewById(R.id.diaSemana);
        botonBuscar = (Button) view.findViewById(R.id.botonBuscarReservas);
        return view;
    }

    public void buscarReservas() {
        String nombreActividad = actividadesSpinner.getSelectedItem().toString();
        // The prompt entry is the first item. Searching with it still selected only shows a toast.
        if(nombreActividad.equalsIgnoreCase(getString(R.string.EligeActividad))) {
            Toast.makeText(getContext(), R.string.ElegirActiviadAntesBuscar, Toast.LENGTH_LONG).show();
        } else {
            int idActividad = 0;
            for(Actividad a : actividades) {
                // Each match on the name overwrites the id, so the last case-insensitive match
                // wins. If no name matches, the id stays 0.
                idActividad = (a.getNombre().equalsIgnoreCase(nombreActividad)) ? a.getId() : idActividad;
            }
            // The stored day plus the shown hour, for example "5-3-… 6:00". URL encoding then
            // turns the space into "+" and the colon into "%3A".
            String fechaHoraDeseada = fecha + " " + primeraHoraTextView.getText();
            SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, getContext());
            String urlGetReservas = null;
            try {
                urlGetReservas = "https://" + getString(R.string.url_api) +
                        getString(R.string.ruta_generica) + "Reservas/GetReservasPosiblesXIDActividadYIDPersona?" +
                        "idInstalacion=" + AppSettings.installationId +
                        "&idActividad=" + idActividad +
                        "&idPersona=" + AppSettings.userProfile.getIdPersona() +
                        "&fechaHoraDeseada=" + URLEncoder.encode(fechaHoraDeseada, "UTF-8") +
                        "&idTipoCliente=" + AppSettings.userProfile.getTipoCliente().getId() +
                        "&secretKey=" + hasher.hashIdWithSecret(AppSettings.installationId);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The listener is called without a null check, so a search must only be started while
            // the fragment is attached. The final argument is the fixed value 2.
            listener.onBuscarReservas(urlGetReservas, nombreActividad, idActividad, 2);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnBuscarReservasListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            actividades = getArguments().getParcelableArrayList("param1");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void fecha() {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        // mes is stored 1-based, so 1 is taken off before it is passed to the picker.
        datePickerFragment.setDate(anio, mes-1, dia);
        datePickerFragment.setListener(new DatePickerFragment.DateSelectedListener() {
            @Override
            public void onDateChosen(int y, int m, int d) {
                // The chosen date is rebuilt in the "d-m-y" order that mostrarFecha parses.
                String date = d + "-" + m + "-" + y;
                mostrarFecha(date);
            }
        });
        datePickerFragment.show(getFragmentManager(), "datePicker");
    }

    public void primeraHora() {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        // hora and minuto still hold the defaults from onResume, so the picker opens at 6:00 every
        // time.
        timePickerFragment.setTime(hora, minuto);
        timePickerFragment.setListener(new TimePickerFragment.TimeSelectedListener() {
            @Override
            public void onTimeChosen(String time) {
                mostrarPrimeraHora(time);
            }
        });
        timePickerFragment.show(getFragmentManager(), "primeraHoraPicker");
    }

    @Override
    public void onResume() {
        super.onResume();
        //SPINNER ACTIVIDADES
        String[] array = new String[actividades.size()+1];
        // The prompt goes first, so the spinner array is one longer than the list and each name
        // sits one index past its position in actividades.
        array[0] = getString(R.string.EligeActividad);
        int i = 1;
        for(Actividad a : actividades) {
            array[i] = a.getNombre();
            i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner, array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter on every resume puts the selection back on the prompt.
        actividadesSpinner.setAdapter(adapter);

        //Parametros
        botonBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscarReservas();
            }
        });
        fechaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fecha();
            }
        });
        diaSemanaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fecha();
            }
        });
        primeraHoraTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                primeraHora();
            }
        });
        // Every resume resets the day to today and the hour to 6:00, replacing any earlier choice.
        Calendar c = Calendar.getInstance();
        anio = c.get(Calendar.YEAR);
        mes = c.get(Calendar.MONTH)+1;
        dia = c.get(Calendar.DAY_OF_MONTH);
        hora = 6;
        minuto = 0;
        mostrarFecha(dia + "-" + mes + "-" + anio);
        // The literal "0" pads the minute. With minuto 0 this gives "6:00"; a minute such as 30
        // would show as "6:300".
        mostrarPrimeraHora(hora + ":" + minuto + "0");
    }
}
