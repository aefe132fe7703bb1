/*
 * Lists the reports stored through BaseModel with the highest ID first, and shows the list only
 * when there is at least one report. Scrolling calls hide and show on the add button through
 * ScrollDirectionListener. The add button replaces the main container with a new ReportFragment
 * and puts the list on the back stack.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.irib.R;
import com.garmeria.irib.adapter.ReportListAdapter;
import com.garmeria.irib.listeners.ScrollDirectionListener;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.ReportModel;
import com.garmeria.view.Placeholder;

import java.util.List;

public class ReportListFragment extends BaseMainFragment {

    private List<ReportModel> reports;
    private RecyclerView reportList;
    private FloatingActionButton addButton;
    private Placeholder placeholder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_list, container, false);
        reportList = view.findViewById(R.id.report_list);
        placeholder = view.findViewById(R.id.report_list_placeholder);
        addButton = view.findViewById(R.id.report_list_add);
        loadReports();
        return view;
    }

    private void loadReports() {
        // Runs in onCreateView, so reports is filled before onViewCreated hands it to the adapter.
        // When the list is empty, the placeholder and list keep the visibility set in the layout.
        reports = BaseModel.newListAll(ReportModel.class, "ID DESC");
        if (!reports.isEmpty()) {
            placeholder.setVisibility(View.GONE);
            reportList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has filled reports, so the adapter never gets a null list.
        reportList.setAdapter(new ReportListAdapter(reports));
        reportList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        reportList.addOnScrollListener(new ScrollDirectionListener() {
            @Override
            public void onHide() {
                addButton.hide();
            }

            @Override
            public void onShow() {
                addButton.show();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new ReportFragment());
                // Back returns to the list, and its new onCreateView reloads the reports.
                transaction.addToBackStack("Reportit");
                transaction.commit();
            }
        });
    }
}
