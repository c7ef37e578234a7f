/*
 * Shows the details of one reservation service: a formatted date, a start and end time, zone,
 * service, monitor, machine and description. The service comes from the "servicioDetallada"
 * argument in onCreate, and the views are found in onCreateView. bindData fills them on every
 * onResume, so the service and the views must both exist by then. The host must implement
 * ServiceDetailListener, which declares no methods.
 */
package com.alralia.dialogs.reservas;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b.a.ReservationService;
import com.psapp_bodyfactory.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServiceDetailFragment extends Fragment {

    private ReservationService servicio;
    private ServiceDetailListener listener;

    private TextView fechaTv;
    private TextView horaTv;
    private TextView zonaTv;
    private TextView actividadTv;
    private TextView descripcionTv;
    private TextView monitorTv;
    private TextView maquinaTv;

    /**
     * Formatters belong to each fragment and use the default locale; fullDateFormat expects
     * timestamps whose 'T' separator has already been replaced by a space.
     */
    SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");


    public ServiceDetailFragment() {
        // Required empty public constructor
    }


    public static ServiceDetailFragment newInstance(ReservationService servicio) {
        ServiceDetailFragment fragment = new ServiceDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("servicioDetallada", servicio);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onResume() {
        super.onResume();
        bindData();
    }

    private void bindData() {
        Date startDate = null; Date endDate = null;
        try {
            // A value shaped "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm:ss" so the single
            // pattern can parse it; a parse failure is only printed.
            startDate = fullDateFormat.parse(servicio.getStartTime().replace("T", " "));
            endDate = fullDateFormat.parse(servicio.getEndTime().replace("T", " "));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Joins the capitalized "weekday, dd", the R.string.de text and the capitalized month
        // name; only the first letter of each name is raised.
        String date = weekdayFormat.format(startDate).substring(0,1).toUpperCase() + weekdayFormat.format(startDate).substring(1) + " " +
                getString(R.string.de) + " " +
                monthFormat.format(startDate).substring(0,1).toUpperCase() + monthFormat.format(startDate).substring(1);

        // drop the leading zero of single-digit days
        if(Integer.parseInt(dayFormat.format(startDate)) < 10){
            // Removes every '0' in the text, which for a day below 10 strips its padding, turning
            // "05" into "5".
            date = date.replace("0", "");
        }

        fechaTv.setText(date);

        // Start and end both appear as 24-hour HH:mm after the R.string.Hora text and a colon.
        String time = getString(R.string.Hora) + ": " + timeFormat.format(startDate) + " - " + timeFormat.format(endDate);

        horaTv.setText(time);

        zonaTv.setText(servicio.getZone());
        actividadTv.setText(servicio.getService());
        monitorTv.setText(servicio.getMonitor());
        // A null machine leaves that text view as inflated, while a null description is shown as
        // an empty string.
        if(servicio.getMachine() != null) {
            maquinaTv.setText(servicio.getMachine());
        }
        String descripcion = servicio.getDescription();
        if(descripcion != null){
            descripcionTv.setText(descripcion);
        }
        else{
            descripcionTv.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_servicios_detalle, container, false);
        fechaTv = (TextView) view.findViewById(R.id.fecha);
        horaTv = (TextView) view.findViewById(R.id.hora);
        zonaTv = (TextView) view.findViewById(R.id.zona);
        actividadTv = (TextView) view.findViewById(R.id.actividad);
        descripcionTv = (TextView) view.findViewById(R.id.descripcion);
        monitorTv = (TextView) view.findViewById(R.id.monitor);
        maquinaTv = (TextView) view.findViewById(R.id.maquina);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ServiceDetailListener) context;
        } catch (ClassCastException e) {
            // Attaching to a host that does not implement ServiceDetailListener throws, even
            // though the interface declares no methods.
            throw new ClassCastException(context.toString()
                    + " must implement OnDetalleFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            servicio = getArguments().getParcelable("servicioDetallada");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface ServiceDetailListener {
    }
}
