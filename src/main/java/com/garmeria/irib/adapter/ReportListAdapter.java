/*
 * Lists stored reports with a title, an optional body, a date and a file link, one row per entry
 * of the list passed in. Only the file link and the remove button react to taps. The link opens
 * the report's file in an app the user picks, and remove deletes the stored record before dropping
 * the row. Each holder gets its own anonymous listener from createReportViewHolder, which reads
 * the adapter's list at the clicked position.
 */
package com.garmeria.irib.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.ReportModel;
import com.garmeria.irib.util.TimeFormat;

import java.util.List;

public class ReportListAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, so removals also shrink the caller's list.
     */
    final private List<ReportModel> reports;

    /**
     * Private, so only the listener built in createReportViewHolder implements it.
     */
    private interface ReportActionListener {
        void onReportOpen(View v, int position);
        void onReportRemove(View v, int position);
    }

    public class ReportViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final TextView titleView;
        final TextView dateView;
        final TextView bodyView;
        final TextView fileView;
        final ImageButton removeButton;
        final ReportActionListener listener;

        public ReportViewHolder(View itemView, ReportActionListener listener) {
            super(itemView);
            titleView = itemView.findViewById(R.id.report_list_title);
            dateView = itemView.findViewById(R.id.report_list_date);
            bodyView = itemView.findViewById(R.id.report_list_body);
            fileView = itemView.findViewById(R.id.report_list_file);
            removeButton = itemView.findViewById(R.id.report_list_remove);
            this.listener = listener;

            // The row itself has no click listener, so taps elsewhere on it do nothing.
            removeButton.setOnClickListener(this);
            fileView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row already removed, before the next layout pass, has no position any more.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // Clicks from any other view match no case and are ignored.
            switch (v.getId()) {
                case R.id.report_list_remove:
                    listener.onReportRemove(v, position);
                    break;
                case R.id.report_list_file:
                    listener.onReportOpen(v, position);
                    break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createReportViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindReport((ReportViewHolder) holder, position);
    }

    public ReportListAdapter(List<ReportModel> reportList) {
        this.reports = reportList;
    }

    public ReportViewHolder createReportViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_report_list_item, parent,false);
        return new ReportViewHolder(view, new ReportActionListener() {
            @Override
            public void onReportOpen(View v, int position) {
                ReportModel report = reports.get(position);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The stored path is parsed as a URI and paired with the stored MIME type, which
                // decides the apps the chooser offers.
                intent.setDataAndType(Uri.parse(report.getFilePath()), report.getMime());
                // The read grant lets the chosen app open a content URI; the persistable grant is
                // added only on KitKat or later.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // The chooser shows the app picker under a fixed prompt title and is started from
                // the clicked view's context.
                v.getContext().startActivity(Intent.createChooser(intent, "انتخاب پخش کننده مورد نظر :"));
            }

            @Override
            public void onReportRemove(View v, int position) {
                // The record is looked up by rid and deleted before removeReport runs, because the
                // entry must still be at position to be read.
                BaseModel.newFindById(ReportModel.class, reports.get(position).getRid()).delete();
                removeReport(position);
            }
        });
    }

    private void removeReport(int position) {
        reports.remove(position);
        notifyItemRemoved(position);
    }

    public void bindReport(ReportViewHolder holder, int position) {
        ReportModel report = reports.get(position);
        holder.titleView.setText(report.getTitle());
        // Both branches set the body's visibility because holders are recycled; an empty body
        // hides the view.
        if (!report.getBody().equals("")) {
            holder.bodyView.setVisibility(View.VISIBLE);
            holder.bodyView.setText(report.getBody());
        } else {
            holder.bodyView.setVisibility(View.GONE);
        }
        holder.dateView.setText(TimeFormat.relativeTimeOrDate(report.getDate()));
        // A null path hides the file link, so onReportOpen is reachable only for reports that have
        // a path.
        holder.fileView.setVisibility(report.getFilePath() == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() { return reports.size(); }
}
