/*
 * Holds the list the caller passes in; ArrayAdapter works on that list itself, so changes to it
 * appear after notifyDataSetChanged. Each row inflates the given layout once and reuses recycled
 * rows, then updateView fills the row for the item at its position.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An adapter over a list that it shares with its owner: each row is the given layout, filled by
 * updateView.
 */
public abstract class SimpleArrayAdapter<T> extends ArrayAdapter<T> {

    private final int mLayoutResId;

    public SimpleArrayAdapter(Context context, List<T> items, int layoutResId) {
        super(context, layoutResId, items);
        // The layout id is kept because getView inflates it for every new row.
        mLayoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row still shows the previous item's values, so updateView must set every
        // field it uses.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mLayoutResId, parent, false);
        }
        updateView(getItem(position), view);
        return view;
    }

    public abstract void updateView(T item, View view);
}
