/*
 * Feeds an AdapterView with one row per Centro, showing the centre's name, and reports a tapped
 * row's Centro to the LetterSelectedListener given to setListener. Rows are recycled, and a
 * LetterViewHolder stored as the view's tag spares repeated findViewById lookups.
 */
package com.alralia.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.model.Centro;

import java.util.List;

public class LetterNavigationAdapter extends BaseAdapter {

	private Context context;
	private List<Centro> centers;
	public LayoutInflater inflater;
	private LetterSelectedListener listener;
	
	public LetterNavigationAdapter(Context context, List<Centro> centers) {
		this.context = context;
		this.centers = centers;
		// The context must be an Activity; any other Context fails this cast with
		// ClassCastException at construction.
		inflater = ((Activity) this.context).getLayoutInflater();
	}
	
	public void setListener(LetterSelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return centers.size();
	}

	@Override
	public Object getItem(int position) {
		return centers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LetterViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.simple_text_letra_navigation, parent, false);
			holder = new LetterViewHolder();
			holder.letterText = (TextView) convertView.findViewById(R.id.textoView);
			convertView.setTag(holder);
		} else {
			holder = (LetterViewHolder) convertView.getTag();
		}
		
		
		// A new click listener is set on every call and replaces the one left from the row's
		// previous position, so a recycled view reports the Centro now at position. The listener
		// field is read at click time, so setListener must be called before the first tap.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Centro c = centers.get(position);
				listener.onCenterSelected(c);
			}
		});
		
		Centro center = centers.get(position);
		holder.letterText.setText(center.name);
		
		return convertView;
	}
	
	static class LetterViewHolder {
		TextView letterText;
	}

	public interface LetterSelectedListener {
		void onCenterSelected(Centro c);
	}
	
}
