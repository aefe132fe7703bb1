/*
 * Turns a list of department responses into spinner rows that show each title in the platform's
 * one-line text layouts. getView and getDropDownView share bindRow and differ only in the layout
 * they inflate for a fresh row. The list is kept as given, not copied.
 */
package com.garmeria.irib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmeria.irib.API.DeptResponse;

import java.util.List;

/**
 * Spinner adapter over the departments. Each row shows the title, and the item id is the
 * department's record id, which FeedbackFragment sends with the message.
 */
public class DeptAdapter extends BaseAdapter {

    private final List<DeptResponse> depts;

    public DeptAdapter(List<DeptResponse> depts) {
        this.depts = depts;
    }

    @Override
    public int getCount() {
        return depts.size();
    }

    @Override
    public DeptResponse getItem(int position) {
        return depts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the record id rather than the position, so a caller reading the selected item id
        // gets the department's id; e.g. position 0 holding rid 7 gives 7.
        return depts.get(position).getRid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Reuses a recycled row when one is given; otherwise it inflates the layout without attaching
     * it, because the spinner adds the row itself. Both platform layouts hold a TextView with id
     * text1, which receives the title.
     */
    private View bindRow(int position, View convertView, ViewGroup parent, int layout) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
        return view;
    }
}
