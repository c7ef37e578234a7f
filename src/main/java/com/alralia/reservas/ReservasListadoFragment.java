/*
 * Lists the user's reservations from the arguments in a RecyclerView and passes a tapped one to
 * the host with operation type 0. After each onResume it also tells the host the list is loaded by
 * calling onListadoCargado(0). The host activity must implement both ReservaClickListener and
 * ListadoListener.
 */
package com.alralia.reservas;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.b.a.Reservation;
import com.psapp_bodyfactory.R;
import com.alralia.adapters.ReservasAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ReservasListadoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReservasListadoFragment extends Fragment implements ReservasAdapter.OnReservaClickListener {
    private ReservaClickListener listener;
    private RecyclerView recycler;
    private List<Reservation> reservas;
    private ListadoListener listadoListener;

    /**
     * The key "listadoDeReServas" must match the one onCreate reads.
     */
    public static ReservasListadoFragment newInstance(ArrayList<Reservation> listado) {
        ReservasListadoFragment fragment = new ReservasListadoFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("listadoDeReServas", listado);
        fragment.setArguments(args);
        return fragment;
    }

    public ReservasListadoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reservas_listado, container, false);
        recycler = (RecyclerView) view.findViewById(R.id.recycler_view);
        return view;
    }

    /**
     * The support Fragment's onAttach(Context) calls this Activity overload, so these casts run on
     * both paths, and a host missing either interface fails with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ReservaClickListener) activity ;
            listadoListener = (ListadoListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            listener = (ReservaClickListener) context;
            listadoListener = (ListadoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reservas = getArguments().getParcelableArrayList("listadoDeReServas");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new adapter is built from the stored list on every resume.
        ReservasAdapter adapter = new ReservasAdapter(getActivity(), reservas);
        adapter.setOnReservaClickListener(this);
        recycler.setAdapter(adapter);

        // Called after the adapter is set on each resume, always with the value 0.
        if (listadoListener != null){
            listadoListener.onListadoCargado(0);
        }



    }

    @Override
    public void onReservaClick(Reservation reservaCompleta) {
        // Operation type 0 tells the host that the reservation was picked from this list.
        listener.onReservaClicked(reservaCompleta, 0);
    }

    /*
    * Listener principal
    * */
    public interface ReservaClickListener{
        void onReservaClicked(Reservation reserva, int tipoOperacion);
    }

    /**
     * Listener para cuando el listado está cargado.
     */
    public interface ListadoListener {
        void onListadoCargado(int cargado);
    }

}
