/*
 * Adapts a list of NewsModel items to RecyclerView rows that show a title, an optional subtitle
 * and a relative publish time. The framework's create and bind callbacks delegate to public helper
 * methods that do the inflating and binding. Each view holder forwards row clicks to the shared
 * ItemClickListener along with the row's layout position.
 */
package com.garmeria.irib.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.util.TimeFormat;

import java.util.List;

public class NewsAdapter2 extends RecyclerView.Adapter<NewsAdapter2.NewsViewHolder> {

    /**
     * Held by reference, and getItemCount reads it directly, so whoever changes this list must
     * also call the matching notify methods.
     */
    private final List<NewsModel> news;
    private ItemClickListener listener;

    public NewsAdapter2(List<NewsModel> news, ItemClickListener listener) {
        this.news = news;
        this.listener = listener;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNewsViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        bindNews(holder, position);
    }

    public NewsViewHolder createNewsViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with attachToRoot false because RecyclerView attaches the row
        // view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_simple_news_item, parent, false);
        return new NewsViewHolder(v, listener);
    }

    public void bindNews(NewsViewHolder holder, int position) {
        NewsModel model = news.get(position);
        holder.title.setText(model.getTitle());
        // getSubtitle must not return null, since equals is called on it, and an empty subtitle
        // hides the view.
        if (!model.getSubtitle().equals("")) {
            holder.subtitle.setText(model.getSubtitle());
            // Visibility is set in both branches because holders are recycled, and a row whose
            // subtitle was hidden earlier must show it again.
            holder.subtitle.setVisibility(View.VISIBLE);
        } else holder.subtitle.setVisibility(View.GONE);
        // The publish date goes through TimeFormat.relativeTime, and the "%s" format turns that
        // result into the text shown.
        holder.info.setText(String.format("%s", TimeFormat.relativeTime(model.getPdate())));
    }

    @Override
    public int getItemCount() {
        return news.size();
    }

    public interface ItemClickListener {
        void onItemClick(View view, int pos);
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView title;
        final TextView subtitle;
        final TextView info;
        /**
         * Each holder keeps the adapter's listener so it can report its own clicks without
         * reaching back into the adapter.
         */
        final ItemClickListener listener;

        public NewsViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            title = itemView.findViewById(R.id.search_list_title);
            subtitle = itemView.findViewById(R.id.search_list_subtitle);
            info = itemView.findViewById(R.id.search_list_info);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition gives the index as currently laid out, and it matches an index
            // into news because every row is a news item.
            listener.onItemClick(v, getLayoutPosition());
        }
    }
}
