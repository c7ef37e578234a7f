/*
 * Lets the user pick a service, a date and a first hour, then builds a search URL and hands it to
 * the host activity through ReservaListener. The service list arrives as a parcelable argument
 * read in onCreate, and onCreateView only finds the views. onResume fills the spinner, wires the
 * click listeners and resets the date to today and the hour to 6:00. The pickers write back
 * through showDate and showPrimeraHora, and search reads selectedDate and the displayed hour.
 */
package com.alralia.dialogs.reservas;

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

import com.b.a.ReservationService;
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

public class NuevaReservaFragment extends Fragment {

    /**
     * Read from the "param1" argument; onResume uses its size to build the spinner items, so it
     * must be set by then.
     */
    private List<ReservationService> servicios;
    private ReservaListener listener;
    private Spinner actividadSpinner;
    private TextView fechaTv;
    private TextView diaSemanaTv;
    private TextView primeraHoraTv;
    private Button buscarButton;
    /**
     * Day-month-year text joined with dashes and no zero padding, written only by showDate and
     * read by search.
     */
    private String selectedDate;
    /**
     * year, month and day hold today's date from onResume with a 1-based month, and hour and
     * minute hold the default first hour; the pickers open on these values, but choosing in them
     * does not change the fields.
     */
    private int year, month, day, hour, minute;

    public NuevaReservaFragment() {
        // Required empty public constructor
    }

    public static NuevaReservaFragment newInstance(ArrayList<ReservationService> servicios) {
        NuevaReservaFragment fragment = new NuevaReservaFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("param1", servicios);
        fragment.setArguments(args);
        return fragment;
    }

    private void showDate(String date) {
        // Numeric pattern fields are not held to their letter count when parsing, so the unpadded
        // day and month that callers build still parse.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Date d = null;
        try {
            d = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Names come in the default locale, and only their first letter is raised afterwards.
        String dayOfTheWeek = new SimpleDateFormat("EEEE").format(d);
        String monthString  = new SimpleDateFormat("MMMM").format(d);

        String diaDelaSemana = dayOfTheWeek.substring(0, 1).toUpperCase() + dayOfTheWeek.substring(1);
        diaSemanaTv.setText(diaDelaSemana);

        // day number, without the dash that follows single-digit days
        String dayAndMonth = date.substring(0, 2).replace("-", "") + " " + getString(R.string.de) + " " + monthString.substring(0, 1).toUpperCase() + monthString.substring(1);
        // For day 5 the first two characters are "5-", shown as "5"; for day 15 they are "15"; the
        // R.string.de text and the capitalized month follow.
        fechaTv.setText(dayAndMonth);

        this.selectedDate = date;
    }

    private void showPrimeraHora(String time) {
        primeraHoraTv.setText(time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reservas_nueva, container, false);
        actividadSpinner = (Spinner) view.findViewById(R.id.actividadesSp);
        fechaTv = (TextView) view.findViewById(R.id.fechaTv);
        primeraHoraTv = (TextView) view.findViewById(R.id.primeraHora);
        diaSemanaTv = (TextView) view.findViewById(R.id.diaSemana);
        buscarButton = (Button) view.findViewById(R.id.botonBuscarReservas);
        return view;
    }

    public void search() {
        // The placeholder at spinner index 0 is recognized by its text, ignoring case, not by its
        // position.
        String selectedActivity = actividadSpinner.getSelectedItem().toString();
        if (!selectedActivity.equalsIgnoreCase(getString(R.string.EligeServicio))) {
            // For day 5, month 3 and the default hour this gives "5-3-", then the year, a space
            // and "6:00", before URL encoding.
            String startDate = selectedDate + " " + primeraHoraTv.getText();
            SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, getContext());
            String url = null;
            try {
                // Only fechaHoraDeseada is URL-encoded, and idActividad is sent as 0 whichever
                // service was chosen; the service name reaches only the listener.
                url =
                        "https://" + getString(R.string.url_api)
                                + "/api/Servicios/GetServiciosPosiblesParaAppXIDActividadXIDPersona?idInstalacion" +
                                "=" + AppSettings.installationId +
                                "&idActividad=" + 0 +
                                "&idPersona=" + AppSettings.userProfile.getIdPersona() +
                                "&fechaHoraDeseada=" + URLEncoder.encode(startDate, "UTF-8") +
                                "&idTipoCliente=" + AppSettings.userProfile.getTipoCliente().getId() +
                                "&secretKey=" + hasher.hashIdWithSecret(AppSettings.installationId);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // If encoding fails, url is null and still passed on; the mode is always 2.
            listener.onSearch(url, selectedActivity, 0, 2);
        } else {
            Toast.makeText(getContext(), R.string.EligeServicioParaBuscar, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // Attaching to an activity that does not implement ReservaListener fails at once with
            // a ClassCastException.
            listener = (ReservaListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            servicios = getArguments().getParcelableArrayList("param1");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // search calls the listener with no null check, so it may only run while the fragment is
        // attached.
        listener = null;
    }


    public void fecha() {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        // month is stored 1-based, so the picker receives it 0-based like Calendar.
        datePickerFragment.setDate(year, month - 1, day);
        datePickerFragment.setListener(new DatePickerFragment.DateSelectedListener() {
            @Override
            public void onDateChosen(int year, int month, int day) {
                // The chosen values are joined unpadded into the same day-month-year form that
                // showDate parses.
                String date = day + "-" + month + "-" + year;
                showDate(date);
            }
        });
        datePickerFragment.show(getFragmentManager(), "datePicker");
    }

    public void primeraHora() {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.setTime(hour, minute);
        timePickerFragment.setListener(new TimePickerFragment.TimeSelectedListener() {
            @Override
            public void onTimeChosen(String time) {
                showPrimeraHora(time);
            }
        });
        timePickerFragment.show(getFragmentManager(), "primeraHoraPicker");
    }

    @Override
    public void onResume() {
        super.onResume();
        //bind data
        String[] actividades = new String[servicios.size() + 1];

        actividades[0] = getString(R.string.EligeServicio);
        int i = 1;
        for (ReservationService servicio : servicios) {
            actividades[i] = servicio.getService();
            i++;
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner, actividades);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actividadSpinner.setAdapter(spinnerAdapter);

        //set click listeners
        buscarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        fechaTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fecha();
            }
        });

        diaSemanaTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fecha();
            }
        });

        primeraHoraTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                primeraHora();
            }
        });

        //show the current date and the default first hour
        Calendar calendar = Calendar.getInstance();

        // This runs on every resume, so a date or hour chosen earlier is replaced by today and
        // 6:00 when the fragment comes back.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        hour = 6;
        minute = 0;

        showDate(day + "-" + month + "-" + year);
        // With hour 6 and minute 0 the text is "6" + ":" + "0" + "0", that is "6:00".
        showPrimeraHora(hour + ":" + minute + "0");
    }

    public interface ReservaListener {
        void onSearch(String url, String nameOfService, int idActivity, int mode);
    }
}
