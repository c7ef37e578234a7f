/*
 * Shows a vertical list of communication-preference rows in a RecyclerView. Six Partido objects,
 * made with the default constructor, are handed to PreferenciasAdapter. A decoration adds a fixed
 * gap below every row. setupRecyclerView must run after setContentView so the RecyclerView can be
 * found.
 */
package com.alralia.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.psapp_bodyfactory.R;
import com.alralia.adapters.PreferenciasAdapter;
import com.alralia.base.BaseActivity;
import com.alralia.model.Partido;

import java.util.ArrayList;
import java.util.List;

public class PartidosEditarPreferenciasComunicacionActivity extends BaseActivity {

	private LinearLayout contentLayout;
	
	/**
	 * Builds the list with six entries, then attaches the layout manager, the spacing decoration
	 * and the adapter to the RecyclerView.
	 */
	private void setupRecyclerView() {
		List<Partido> partidos = new ArrayList<Partido>();
		
		partidos.add(new Partido());
		partidos.add(new Partido());
		partidos.add(new Partido());
		partidos.add(new Partido());
		partidos.add(new Partido());
		partidos.add(new Partido());

		PreferenciasAdapter preferenciasAdapter = new PreferenciasAdapter(this, partidos);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Sets the bottom offset of every item, the last one included, to activity_vertical_margin
		// in pixels. Left, top and right keep the values from the superclass call.
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
		    @Override
		    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		        super.getItemOffsets(outRect, view, parent, state);
		        outRect.bottom = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
		    }
		});
		recyclerView.setAdapter(preferenciasAdapter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partidos_editar_preferencias_comunicacion);
		setupToolbar();
		setTitle(getString(R.string.app_name) + " - Partidos");

		contentLayout = (LinearLayout) findViewById(R.id.ll1);
		// Runs after setContentView, since setupRecyclerView looks up recycler_view in the
		// inflated layout.
		setupRecyclerView();
	}
	
	
}
