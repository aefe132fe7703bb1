/*
 * Shows news rows followed by one footer row for loading or retrying the next page.
 * getItemViewType returns 1 for positions inside the list and 0 for the position just past its
 * end, and onCreateViewHolder inflates either an item layout or the reload layout from that value.
 * addNews appends a page and reports the inserted range, which keeps the footer last. A single
 * PagedNewsListener gets both item clicks and footer clicks.
 */
package com.garmeria.irib.adapter;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.util.TimeFormat;

import java.util.List;

public class NewsPagedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<NewsModel> news;
    /**
     * Only stored and returned by getPageSize. The adapter never uses it itself, so the caller
     * decides what a page means.
     */
    private final int pageSize;
    private PagedNewsListener listener;

    public NewsPagedAdapter(List<NewsModel> news, int pageSize, PagedNewsListener listener) {
        this.news = news;
        this.listener = listener;
        this.pageSize = pageSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 means a news row, and every other value, which in practice is 0, produces the
        // reload footer.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_simple_news_item, parent, false);
            return new NewsItemViewHolder(v, listener);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_list_reload, parent, false);
            return new ReloadViewHolder(v, listener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder is not bound, so its progress bar and placeholder keep the state they
        // were inflated with.
        if (holder instanceof NewsItemViewHolder)
            ((NewsItemViewHolder) holder).bind(news.get(position));
    }

    // One extra row at the end for the reload footer.
    @Override
    public int getItemCount() {
        return news.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 news items, getItemCount is 11, positions 0 to 9 return 1, and position 10
        // returns 0 for the footer.
        if (position >= news.size()) return 0;
        return 1;
    }

    public void addNews(List<NewsModel> items) {
        // The old size is read before addAll so the inserted range begins where the footer was.
        // Adding 5 items to 10 notifies the range from 10 with a count of 5, and the footer moves
        // from position 10 to 15.
        int count = news.size();
        news.addAll(items);
        notifyItemRangeInserted(count, items.size());
    }

    public int getPageSize() {
        return pageSize;
    }

    public interface PagedNewsListener {
        void onReloadClick(View view, int pos);

        void onItemClick(View view, int pos);
    }

    public class NewsItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView title;
        final TextView subtitle;
        final TextView info;
        final PagedNewsListener listener;

        public NewsItemViewHolder(View view, PagedNewsListener listener) {
            super(view);
            title = view.findViewById(R.id.search_list_title);
            subtitle = view.findViewById(R.id.search_list_subtitle);
            info = view.findViewById(R.id.search_list_info);
            this.listener = listener;
            view.setOnClickListener(this);
        }

        /**
         * Same binding rules as the simple news adapter: getSubtitle must not be null, and
         * visibility is reset in both branches for recycled holders.
         */
        public void bind(NewsModel model) {
            title.setText(model.getTitle());
            if (!model.getSubtitle().equals("")) {
                subtitle.setText(model.getSubtitle());
                subtitle.setVisibility(View.VISIBLE);
            } else subtitle.setVisibility(View.GONE);
            info.setText(String.format("%s", TimeFormat.relativeTime(model.getPdate())));
        }

        @Override
        public void onClick(View v) {
            // News rows come before the footer, so this position is a valid index into news.
            listener.onItemClick(v, getLayoutPosition());
        }
    }

    public class ReloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ContentLoadingProgressBar progressBar;
        final TextView placeholder;
        final PagedNewsListener listener;

        public ReloadViewHolder(View itemView, PagedNewsListener listener) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.news_list_reload_progress);
            placeholder = itemView.findViewById(R.id.news_list_reload_placeholder);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The footer's layout position always equals news.size() at the time of the click.
            listener.onReloadClick(v, getLayoutPosition());
        }
    }
}
