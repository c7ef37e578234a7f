/*
 * Shows the open-matches page as one of three overlapping layouts: a main panel, a list of
 * matches, or a new-match panel with an activity spinner. mostrarPantallaPrincipal,
 * mostrarPartidos (for a non-empty list) and mostrarActividades each make one of the three visible
 * and hide the other two. These methods use fields set in onCreateView, so the view must exist
 * before they are called. A tap on a listed match comes back from the adapter through
 * onPartidoClick and goes on to the listener set by setListener. Each time the page becomes
 * visible, both floating buttons are hidden, and the first time only, today's date is shown.
 */
package com.alralia.dialogs.partidos;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_bodyfactory.R;
import com.alralia.adapters.PartidosAbiertosAdapter;
import com.alralia.model.Partido;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PartidosAbiertosFragment extends Fragment implements PartidosAbiertosAdapter.PartidoClickListener {
    int position;
    FloatingActionButton fabNuevoPartido, fabFiltrar;
    /**
     * Holds the date last shown, in the form dd/MM/yyyy when set on first visibility. It is
     * public, so code outside can read the chosen day.
     */
    public String fechaSeleccionada;
    RecyclerView recyclerView;

    public RelativeLayout mainLayout, seleccionLayout, nuevoPartidoLayout;
    public TextView fechaTextView;
    public Spinner actividadesSpinner;

    /**
     * Set on the first visible showing, so today's date is filled in only once. Later showings
     * keep whatever date was set since.
     */
    public boolean cargado = false;

    public interface OnPartidoClickListener {
        void onPartidoClick(Partido p);
    }
    /**
     * The listener may be null. onPartidoClick then drops the tap.
     */
    public OnPartidoClickListener listener;


    /**
     * The FAB references are kept only in fields, not in arguments, so a recreated fragment has
     * them null until the tab is shown.
     */
    public static PartidosAbiertosFragment newInstance(int position,
                                                       FloatingActionButton fabNuevoPartido,
                                                       FloatingActionButton fabFiltrar) {
        PartidosAbiertosFragment fragment = new PartidosAbiertosFragment();
        fragment.position = position;
        fragment.fabNuevoPartido = fabNuevoPartido;
        fragment.fabFiltrar = fabFiltrar;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partidos_partidos_abiertos, container, false);
        fechaTextView = (TextView) view.findViewById(R.id.fechaTV);
        mainLayout = (RelativeLayout) view.findViewById(R.id.mainInterfazPartidoRL);
        seleccionLayout = (RelativeLayout) view.findViewById(R.id.seleccionPartidoRL);
        nuevoPartidoLayout = (RelativeLayout) view.findViewById(R.id.nuevoPartido);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        actividadesSpinner = (Spinner) view.findViewById(R.id.actividadesSp);
        return view;
    }

    /**
     * Uses the layout fields, so it may only run after onCreateView.
     */
    public void mostrarPantallaPrincipal() {
        mainLayout.setVisibility(View.VISIBLE);
        seleccionLayout.setVisibility(View.INVISIBLE);
        nuevoPartidoLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The adapter built in mostrarPartidos calls this, because it is given this fragment as its
     * listener.
     */
    @Override
    public void onPartidoClick(Partido p) {
        if(listener != null) {
            listener.onPartidoClick(p);
        }
    }

    public void setListener(OnPartidoClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list does nothing. An empty list only shows a toast and leaves whichever layout was
     * visible. A non-empty list switches to the list layout and shows the matches.
     */
    public void mostrarPartidos(List<Partido> partidosAbiertos) {
        if(partidosAbiertos != null) {
            if(partidosAbiertos.size() > 0) {
                mainLayout.setVisibility(View.INVISIBLE);
                nuevoPartidoLayout.setVisibility(View.INVISIBLE);
                seleccionLayout.setVisibility(View.VISIBLE);
                // A new adapter is built on every call, so each call replaces the shown list
                // rather than adding to it.
                PartidosAbiertosAdapter adapter = new PartidosAbiertosAdapter(getActivity(), partidosAbiertos);
                adapter.setListener(this);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                // The spacing decoration is added on the first load only, so repeated loads keep
                // one bottom margin.
                if (recyclerView.getItemDecorationCount() == 0) {
                    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);
                            // The bottom gap under every row is the activity_vertical_margin
                            // dimension, read from resources each time a row is laid out.
                            outRect.bottom = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
                        }
                    });
                }
                recyclerView.setAdapter(adapter);
            } else {
                Toast.makeText(getActivity(), "No hay partidos creados para ese dia", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Switches to the new-match layout and fills the spinner with the names in the array's order.
     * The first name is the initial selection.
     */
    public void mostrarActividades(String[] nombreActividades) {
        mainLayout.setVisibility(View.INVISIBLE);
        seleccionLayout.setVisibility(View.INVISIBLE);
        nuevoPartidoLayout.setVisibility(View.VISIBLE);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, nombreActividades);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actividadesSpinner.setAdapter(adapter);
        // On each selection, the closed spinner's shown row is recoloured with letraNavigation.
        actividadesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.letraNavigation));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void mostrarFecha(String fecha) {
        // Before onCreateView the call is ignored completely. fechaSeleccionada is not updated
        // either.
        if(fechaTextView != null) {
            fechaSeleccionada = fecha;
            fechaTextView.setText(fecha);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            // A page the framework recreated got no buttons from newInstance: it takes the
            // screen's, the ones newInstance is given.
            if (fabNuevoPartido == null) {
                fabNuevoPartido = (FloatingActionButton) getActivity().findViewById(R.id.fabBuscar);
                fabFiltrar = (FloatingActionButton) getActivity().findViewById(R.id.fabNuevo);
            }
            // Both buttons are hidden on every showing, not just the first.
            fabNuevoPartido.hide();
            fabFiltrar.hide();
            if(!cargado) {
                cargado = true;
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String fecha = sdf.format(date);
                mostrarFecha(fecha);
                // Stored again here because mostrarFecha skips both the text and the field when
                // the hint arrives before onCreateView. With this line, fechaSeleccionada holds
                // today's date even then.
                fechaSeleccionada = fecha;
            }
        }
    }
}
