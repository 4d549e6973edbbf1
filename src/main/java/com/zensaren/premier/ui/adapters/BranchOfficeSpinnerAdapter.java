package com.zensaren.premier.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a spinner adapter and puts a "nothing selected" row before its items, so the spinner
 * starts without a branch office chosen. Position 0 is that row, drawn from the given layout, and
 * position n is the wrapped adapter's item n - 1. In the open list the row is an empty, disabled
 * view, so it cannot be picked again.
 */
public class BranchOfficeSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    private SpinnerAdapter adapter;
    private Context context;
    private int nothingSelectedLayout;
    private LayoutInflater layoutInflater;

    public BranchOfficeSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context) {
        this.adapter = spinnerAdapter;
        this.context = context;
        this.nothingSelectedLayout = nothingSelectedLayout;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return layoutInflater.inflate(nothingSelectedLayout, parent, false);
        }
        // convertView may be the "nothing selected" row, so the wrapped adapter gets a fresh view
        return adapter.getView(position - 1, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return new View(context);
        }
        // convertView may be row 0's empty view, so the wrapped adapter always builds its own.
        return adapter.getDropDownView(position - 1, null, parent);
    }

    @Override
    public int getCount() {
        // The extra row means an empty wrapped adapter still gives a count of 1.
        return adapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Callers must allow a null item at row 0.
        return position == 0 ? null : adapter.getItem(position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type is harmless here, since convertView is never handed on.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // A spinner left on row 0 reports -1 as its selected id.
        return position == 0 ? -1 : adapter.getItemId(position - 1);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // This is true when there are no offices, even though getCount is 1 then.
        return adapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go to the wrapped adapter, so its changes reach the spinner and the count is
        // read again.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because row 0 is disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The "nothing selected" row cannot be chosen
        return position != 0;
    }
}
