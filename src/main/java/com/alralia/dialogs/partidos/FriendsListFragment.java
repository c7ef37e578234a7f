/*
 * Shows one pager page with a vertical list of GrupoDeportivo entries drawn by MisAmigosAdapter,
 * and sets the screen's two floating action buttons when the page becomes visible. newInstance
 * stores the page index and both buttons in fields, and onCreateView builds the list each time the
 * view is created. Each time setUserVisibleHint reports the page visible, it shows the primary
 * button and hides the secondary one, first looking the buttons up in the host activity if the
 * fields are null.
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
import com.alralia.adapters.MisAmigosAdapter;
import com.alralia.model.GrupoDeportivo;

import java.util.ArrayList;
import java.util.List;

public class FriendsListFragment extends Fragment {

    int position;
    FloatingActionButton fabPrimary, fabSecondary;

    /**
     * The buttons and position are kept in plain fields, not in arguments, so a fragment the
     * framework recreates from its no-argument constructor has them null until its page is shown.
     */
    public static FriendsListFragment newInstance(int position, FloatingActionButton fabPrimary, FloatingActionButton fabSecondary){
        FriendsListFragment fragment = new FriendsListFragment();
        fragment.position = position;
        fragment.fabPrimary = fabPrimary;
        fragment.fabSecondary = fabSecondary;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_partidos_mis_amigos, container, false);

        // The list is fixed at six entries built with the no-argument constructor; nothing in this
        // fragment loads or changes them afterwards.
        List<GrupoDeportivo> lista = new ArrayList<GrupoDeportivo>();
        lista.add(new GrupoDeportivo());
        lista.add(new GrupoDeportivo());
        lista.add(new GrupoDeportivo());
        lista.add(new GrupoDeportivo());
        lista.add(new GrupoDeportivo());
        lista.add(new GrupoDeportivo());

        MisAmigosAdapter adaptador = new MisAmigosAdapter(getActivity(), lista);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager lManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Every row, the last one included, gets a bottom gap of activity_vertical_margin,
                // read from resources on each offset pass; the other sides keep what the
                // superclass set.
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
            // Each page of this pager sets both buttons when it becomes visible, so the
            // combination shown follows whichever page is on screen.
            fabPrimary.show();
            fabSecondary.hide();
        }
    }
}
