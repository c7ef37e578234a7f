/*
 * Shows a list of played matches, or a text in its place when there are none, plus the date that
 * was searched. The host calls mostrarPartidos and mostrarFecha after onCreateView has found the
 * views.
 */
package com.alralia.dialogs.partidos;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.adapters.MisPartidosAdapter;
import com.alralia.model.Partido;

import java.util.List;

public class PartidosJugadosFragment extends Fragment {
    int position;
    RecyclerView recyclerView;
    /**
     * These fields are public so the host can reach the date and the empty-list text directly.
     */
    public TextView fechaBuscadaTextView, noPartidosTextView;

    /**
     * position is set only on the field, so it is lost if the fragment is recreated.
     */
    public static PartidosJugadosFragment newInstance(int position) {
        PartidosJugadosFragment fragment = new PartidosJugadosFragment();
        fragment.position = position;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partidos_partidos_jugados, container, false);
        fechaBuscadaTextView = (TextView) view.findViewById(R.id.fechaBuscadaTV);
        noPartidosTextView = (TextView) view.findViewById(R.id.noPartidosTV);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        return view;
    }

    /**
     * The list must not be null, because size() is called on it directly. One or more matches
     * fills the list with an adapter in modeCover and hides the text. An empty list shows the text
     * and hides the list, and the previous adapter is kept but stays hidden.
     */
    public void mostrarPartidos(List<Partido> partidosJugados) {
        if(partidosJugados.size() > 0) {
            // A new adapter on each call replaces the shown matches.
            MisPartidosAdapter adapter = new MisPartidosAdapter(getActivity(), partidosJugados, MisPartidosAdapter.modeCover);
            noPartidosTextView.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The spacing decoration is added on the first load only, so margins stay the same.
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        // The bottom gap under every row comes from the activity_vertical_margin
                        // dimension.
                        outRect.bottom = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
                    }
                });
            }
            recyclerView.setAdapter(adapter);
        } else {
            noPartidosTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    public void mostrarFecha(String fechaBuscada) {
        // Needs onCreateView to have run, since the text view is used without a check.
        fechaBuscadaTextView.setText(fechaBuscada);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
