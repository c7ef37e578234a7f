/*
 * Lists the available reservation services vertically and reports a tapped service to the host
 * activity. The services come from the "listadoDeServicios" argument read in onCreate. Each
 * onResume rebuilds the layout manager and adapter, registers this fragment as the click target
 * and then tells the ResumeListener that position 0 resumed. The host must implement both
 * ListadoListener and ResumeListener.
 */
package com.alralia.dialogs.reservas;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.b.a.ReservationService;
import com.psapp_bodyfactory.R;
import com.alralia.adapters.ServiciosAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReservasListFragment extends Fragment implements ServiciosAdapter.OnServicioClickListener {

    private List<ReservationService> servicios;
    private ListadoListener listener;
    private ResumeListener resumeListener;
    private RecyclerView recyclerView;

    public ReservasListFragment() {
        // Required empty public constructor
    }

    public static ReservasListFragment newInstance(ArrayList<ReservationService> listadoDeServicios) {
        ReservasListFragment fragment = new ReservasListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("listadoDeServicios", listadoDeServicios);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reservas_listado, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        return view;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // missingListener is updated before each cast, so the exception names the first interface
        // if the ListadoListener cast fails and the second if only the ResumeListener cast does.
        String missingListener = "OnListadoFragmentInteractionListener";
        try {
            listener = (ListadoListener) context;
            missingListener = "OnResumeListener";
            resumeListener = (ResumeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + missingListener);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String missingListener = "OnListadoFragmentInteractionListener";
        try {
            listener = (ListadoListener) context;
            missingListener = "OnResumeListener";
            resumeListener = (ResumeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + missingListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            servicios = getArguments().getParcelableArrayList("listadoDeServicios");
        }
    }

    @Override
    public void onServicioClick(ReservationService servicio) {
        // Always reports position 0, whichever row was tapped.
        listener.onServicioSelected(servicio, 0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new adapter on each resume picks up the current servicios list, including a null list
        // when no arguments were given.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ServiciosAdapter adapter = new ServiciosAdapter(getActivity(), servicios);
        adapter.setOnServicioClickListener(this);
        recyclerView.setAdapter(adapter);

        // Once onAttach has passed, its cast has already set resumeListener, so this callback runs
        // on every resume.
        if(resumeListener != null) {
            resumeListener.onResumeAt(0);
        }
    }

    public interface ListadoListener {
        void onServicioSelected(ReservationService servicio, int position);
    }

    public interface ResumeListener {
        void onResumeAt(int position);
    }
}
