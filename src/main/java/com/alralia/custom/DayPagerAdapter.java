/*
 * Supplies a ViewPager with one page per day of classes: a ListView of that day's classes, or a
 * centered "no classes" TextView when the day has none. The constructor builds and caches a
 * ListView for every day, indexed by position in listViews, and instantiateItem reuses those
 * cached views. Item clicks from each list's ActividadesAdapter go to the listener given through
 * setListener. That listener is read only at click time, so it can be set after construction.
 */
package com.alralia.custom;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alralia.adapters.ActividadesAdapter;
import com.alralia.model.ClaseColectiva;
import com.alralia.model.DiaClases;

import java.util.ArrayList;
import java.util.List;

public class DayPagerAdapter extends PagerAdapter {

    private OnClassClickListener listener;
    Activity activity;
    List<DiaClases> days;
    List<ListView> listViews;

    public DayPagerAdapter(Activity activity, List<DiaClases> days) {
        this.days = days;
        this.activity = activity;
        this.listViews = new ArrayList<>();
        // Builds pages for all days at construction; an empty list of days has none to build.
        if (days.size() > 0)
            createListView(days.size()-1);
    }

    /**
     * Builds the ListView for one day and inserts it at that index in listViews. If earlier
     * indexes are missing, it first builds them by recursion, so every index is filled in order.
     * Example with three days and an empty cache: createListView(2) calls createListView(1), which
     * calls createListView(0); views are then added at 0, 1 and 2 as the calls return. Days with
     * no classes also get a ListView here.
     */
    private ListView createListView(final int position) {
        ListView listView = new ListView(this.activity);
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // add(index, element) throws when index is greater than the list size, so lower positions
        // must exist before this one is inserted.
        if (position > this.listViews.size()) {
            createListView(position - 1);
        }
        ActividadesAdapter adapter = new ActividadesAdapter(activity, days.get(position).clases);
        adapter.setOnItemClickListener(new ActividadesAdapter.OnActividadClickListener() {
            @Override
            public void onActividadClick(ClaseColectiva actividad) {
                // The listener may be null until setListener is called; clicks before then are
                // dropped.
                if (listener != null) {
                    listener.onClassClick(actividad);
                }
            }
        });
        listView.setAdapter(adapter);
        this.listViews.add(position, listView);
        return listView;
    }

    // Creates the page for the given day and adds it to the pager
    @Override
    public Object instantiateItem(View collection, int position) {
        View child = null;
        if (days.get(position).clases.size() > 0) {
            // Reuses the cached list when there is one and builds it only for a position past the
            // cache. A cached view is re-added safely because destroyItem has already detached it
            // from the pager.
            if (position >= this.listViews.size()) {
                child = createListView(position);
            } else {
                child = this.listViews.get(position);
            }
            ((ViewPager) collection).addView(child);
        }
        else {
            child = new TextView(this.activity);
            child.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ((TextView) child).setTypeface(((TextView) child).getTypeface(), Typeface.BOLD);
            ((TextView) child).setTextSize(16);
            ((TextView) child).setGravity(Gravity.CENTER);
            ((TextView) child).setTextColor(Color.parseColor("#000000"));
            ((TextView) child).setText("No hay clases para este dia");
            // A null placeholder keeps listViews indexes aligned with day positions when no list
            // has been cached for this day.
            if(position >= this.listViews.size()) {
                this.listViews.add(position, null);
            }
            ((ViewPager) collection).addView(child);
        }

        return child;
    }

    // Removes the page from the pager
    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    public void setListener(OnClassClickListener listener) {
        this.listener = listener;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison matches
        // a page to its key.
        return view == object;
    }

    // Number of pages
    @Override
    public int getCount() {
        return days.size();
    }

    public interface OnClassClickListener {
        void onClassClick(ClaseColectiva clase);
    }
}
