/*
 * Shows the profile page of the pager: it inflates the profile layout, applies
 * AppUtils.applyFrameMask to the profile picture and hides both floating action buttons whenever
 * the page becomes visible. The buttons and the page index come from newInstance as plain fields,
 * and the host activity serves as a fallback source for the buttons.
 */
package com.alralia.dialogs.partidos;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.psapp_bodyfactory.R;
import com.alralia.util.AppUtils;

public class ProfileFragment extends Fragment {

    int position;
    FloatingActionButton fabPrimary, fabSecondary;

    /**
     * These values live in fields only, with no arguments bundle, so a fragment the framework
     * recreates starts with null buttons and position 0.
     */
    public static ProfileFragment newInstance(int position, FloatingActionButton fabPrimary, FloatingActionButton fabSecondary){
        ProfileFragment fragment = new ProfileFragment();
        fragment.position = position;
        fragment.fabPrimary = fabPrimary;
        fragment.fabSecondary = fabSecondary;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_partidos_perfil, container, false);

        ImageView perfilIV = (ImageView) v.findViewById(R.id.perfilIV);
        AppUtils.applyFrameMask(getActivity(), perfilIV);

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
            fabPrimary.hide();
            fabSecondary.hide();
        }
    }
}
