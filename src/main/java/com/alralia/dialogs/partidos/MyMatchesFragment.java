/*
 * Shows the user's matches in a vertical list on one pager page, or an empty-state text when the
 * list is empty. The match list arrives through setMatches and is drawn only by showMatches.
 * setUserVisibleHint hides both floating action buttons and then calls showMatches each time the
 * page becomes visible. onCreateView only finds the views and sets up layout and spacing, so no
 * adapter is attached until showMatches finds a non-empty list.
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
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.adapters.MisPartidosAdapter;
import com.alralia.model.Partido;

import java.util.List;

public class MyMatchesFragment extends Fragment{

    int position;
    FloatingActionButton fabPrimary, fabSecondary;
    RecyclerView matchesList;
    TextView emptyText;
    /**
     * Set from outside through setMatches; while it is null, showMatches leaves both views as the
     * layout inflated them.
     */
    List<Partido> matches;

    /**
     * Buttons are held in fields only; after the framework recreates the fragment they are null
     * until its page is shown.
     */
    public static MyMatchesFragment newInstance(int position, FloatingActionButton fabPrimary, FloatingActionButton fabSecondary){
        MyMatchesFragment fragment = new MyMatchesFragment();
        fragment.position = position;
        fragment.fabPrimary = fabPrimary;
        fragment.fabSecondary = fabSecondary;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_partidos_mis_partidos, container, false);

        emptyText = (TextView) v.findViewById(R.id.noPartidosTV);

        matchesList = (RecyclerView) v.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager lManager = new LinearLayoutManager(getActivity());
        matchesList.setLayoutManager(lManager);
        matchesList.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
            }
        });

        return v;
    }

    /**
     * Builds a fresh adapter on every call, so a later call redraws from whatever list setMatches
     * stored last; with zero matches it only swaps visibility to the empty text, and any earlier
     * adapter stays behind the hidden list.
     */
    public void showMatches(){
        if(matches != null){
            if(matches.size() > 0) {
                MisPartidosAdapter adaptador = new MisPartidosAdapter(getActivity(), matches, MisPartidosAdapter.modeDefault);
                matchesList.setAdapter(adaptador);
                emptyText.setVisibility(View.GONE);
                matchesList.setVisibility(View.VISIBLE);
            }
            else{
                emptyText.setVisibility(View.VISIBLE);
                matchesList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only stores the reference; nothing is redrawn until showMatches runs, either on the next
     * visible hint or through a direct call.
     */
    public void setMatches(List<Partido> matches){
        this.matches = matches;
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
            // This page uses neither button, so both are hidden before the list is refreshed.
            fabPrimary.hide();
            fabSecondary.hide();
            showMatches();
        }
    }

}
