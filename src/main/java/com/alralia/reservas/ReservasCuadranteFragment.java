/*
 * Lets the user pick an available time and then a zone for one activity, using a single
 * RecyclerView that first lists FechaDisponible times and then shows the zones of the tapped time.
 * Tapping a zone builds a ReservaDetallada from that zone, the activity name and id, and the
 * stored time, and passes it to the host with operation 3. The time list, activity name and id
 * come from the arguments in onCreate, and onResume installs the time list.
 */
package com.alralia.reservas;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.adapters.TiempoReservasAdapter;
import com.alralia.adapters.ZonasAdapter;
import com.alralia.model.parcel.FechaDisponible;
import com.alralia.model.reservas.ReservaDetallada;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ReservasCuadranteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReservasCuadranteFragment extends Fragment  implements
        TiempoReservasAdapter.OnTiempoReservaClickListener,
        ZonasAdapter.OnZonaClickListener{

    private ArrayList<FechaDisponible> reservas;
    private String nombreActividad;
    private int idActividad;
    /**
     * Set when a time is tapped and read when a zone is tapped. Zones are only listed after a time
     * tap, so it is set by the time a zone can be chosen.
     */
    private String fechaSeleccionada;

    private FechaListener listener;

    private RecyclerView recycler;
    private TextView actividadText;
    private CuadranteSelectListener callback;

    /**
     * The three argument keys must match the ones onCreate reads.
     */
    public static ReservasCuadranteFragment newInstance(ArrayList<FechaDisponible> listado, String nombreActividad, int idActividad) {
        ReservasCuadranteFragment fragment = new ReservasCuadranteFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("fechasListado", listado);
        args.putString("nombreActividad", nombreActividad);
        args.putInt("idActividad", idActividad);
        fragment.setArguments(args);
        return fragment;
    }

    public ReservasCuadranteFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reservas_cuadrante, container, false);

        recycler = (RecyclerView) view.findViewById(R.id.recycler_view);
        actividadText = (TextView) view.findViewById(R.id.actividad);

        return view;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
        callback = null;
    }

    /**
     * The host must implement both FechaListener and CuadranteSelectListener. The support Fragment
     * still calls this Activity overload while attaching.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (FechaListener) activity ;
            callback = (CuadranteSelectListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reservas = getArguments().getParcelableArrayList("fechasListado");
            nombreActividad = getArguments().getString("nombreActividad");
            idActividad = getArguments().getInt("idActividad");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume installs a new time adapter, so returning to this screen shows the time
        // list again even if zones were showing before.
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        TiempoReservasAdapter adapter = new TiempoReservasAdapter(getActivity(), reservas);
        adapter.setOnTiempoReservaClickListener(this);
        recycler.setAdapter(adapter);
        actividadText.setText(nombreActividad);

    }

    @Override
    public void onZonaClick(FechaDisponible.FechaParcelData fechaParcelData) {
        ReservaDetallada reserva = new ReservaDetallada();
        reserva.idZona = fechaParcelData.idZona;
        reserva.zona = fechaParcelData.nombreZona;
        reserva.actividad = nombreActividad;
        reserva.idActividad = idActividad;
        reserva.fechaHora = fechaSeleccionada;

        // Operation type 3 tells the host that this booking came from the time and zone picker.
        callback.onReservaSelected(reserva, 3);

    }

    @Override
    public void onTiempoReservaClick(FechaDisponible fechaDisponible) {

        ZonasAdapter zonasAdapter = new ZonasAdapter(getContext(), fechaDisponible);
        zonasAdapter.setZonaClickListener(this);
        // Replaces the time list with this time's zones in the same RecyclerView.
        recycler.setAdapter(zonasAdapter);
        fechaSeleccionada = fechaDisponible.fecha;
    }

    /*
    * Listener principal
    * */
    public interface FechaListener{

    }

    public interface CuadranteSelectListener {
        void onReservaSelected(ReservaDetallada reserva, int tipoOperacion);
    }
}
