/*
 * Lists the news items stored locally as LaterModel records in a vertical RecyclerView, highest
 * RECORDID first. When no record exists, no adapter is set and the list and placeholder keep the
 * visibility the layout gives them.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.irib.R;
import com.garmeria.irib.adapter.LaterNewsAdapter;
import com.garmeria.irib.model.LaterModel;
import com.garmeria.view.Placeholder;

import java.util.List;

public class LaterFragment extends BaseMainFragment {

    private RecyclerView recyclerView;
    private Placeholder placeholder;

    public LaterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_later, container, false);
        recyclerView=view.findViewById(R.id.later_list);
        placeholder=view.findViewById(R.id.later_placeholder);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reloaded on every view creation, so returning to this fragment shows the records as they
        // are now.
        loadLaterList();
    }

    private void loadLaterList() {
        // The order clause "RECORDID DESC" puts the record with the highest RECORDID first.
        List<LaterModel> laterList=LaterModel.newListAll(LaterModel.class, "RECORDID DESC");
        // With an empty list nothing changes, so the placeholder from the layout stays in view.
        if (!laterList.isEmpty()) {
            // The adapter also receives this fragment.
            recyclerView.setAdapter(new LaterNewsAdapter(this,laterList));
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            placeholder.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }



}
