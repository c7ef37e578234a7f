/*
 * Shows a pager page that lists GrupoDeportivo entries through MisGruposAdapter, and shows both
 * floating action buttons when the page becomes visible. newInstance keeps the page index and
 * buttons in fields, and onCreateView builds the list each time the view is created.
 * setUserVisibleHint refreshes the buttons, looking them up in the host activity when the fields
 * are null.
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

import com.psapp_bodyfactory.R;
import com.alralia.adapters.MisGruposAdapter;
import com.alralia.model.GrupoDeportivo;

import java.util.ArrayList;
import java.util.List;

public class PlayersListFragment extends Fragment {

    int position;
    FloatingActionButton fabPrimary, fabSecondary;

    /**
     * Button references live only in fields, so a recreated instance has them null until its page
     * is shown.
     */
    public static PlayersListFragment newInstance(int position, FloatingActionButton fabPrimary, FloatingActionButton fabSecondary){
        PlayersListFragment fragment = new PlayersListFragment();
        fragment.position = position;
        fragment.fabPrimary = fabPrimary;
        fragment.fabSecondary = fabSecondary;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This inflates the same layout the friends page uses, with MisGruposAdapter as the only
        // difference, so the layout must contain recycler_view.
        View v = inflater.inflate(R.layout.fragment_partidos_mis_amigos, container, false);

        // The six entries are built with the no-argument constructor, and their count never
        // changes here.
        List<GrupoDeportivo> lista = new ArrayList<GrupoDeportivo>();
        lista.add(new GrupoDeportivo());
        lista.add(new GrupoDeportivo());
        lista.add(new GrupoDeportivo());
        lista.add(new GrupoDeportivo());
        lista.add(new GrupoDeportivo());
        lista.add(new GrupoDeportivo());
        MisGruposAdapter adaptador = new MisGruposAdapter(getActivity(), lista);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager lManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Bottom gap of activity_vertical_margin under every row, the last included, so
                // the list also ends with spacing.
                outRect.bottom = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
            }
        });
        recyclerView.setAdapter(adaptador);

        return v;
    }



    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // A page the framework recreated got no buttons from newInstance: it takes the
            // screen's, the ones newInstance is given.
            if (fabPrimary == null) {
                fabPrimary = (FloatingActionButton) getActivity().findViewById(R.id.fabBuscar);
                fabSecondary = (FloatingActionButton) getActivity().findViewById(R.id.fabNuevo);
            }
            // Both buttons are shown on this page, while the friends page hides the secondary one.
            fabPrimary.show();
            fabSecondary.show();
        }
    }
}
