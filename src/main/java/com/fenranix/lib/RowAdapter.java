/*
 * Keeps page-built row views in a list and hands each back unchanged from getView, so rows are
 * never recycled and convertView is ignored.
 */
package com.fenranix.lib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows are views built by the page.
 */
public class RowAdapter extends BaseAdapter {
    private final List<View> rows = new ArrayList<View>();

    /**
     * Unlike clearRows, this does not call notifyDataSetChanged; the caller does that once the
     * rows are added, or a shown list does not update.
     */
    public void addRow(View row) {
        rows.add(row);
    }

    public void clearRows() {
        rows.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return rows.get(position);
    }
}
