package com.garmeria.irib.adapter;

import com.garmeria.irib.model.NewsModel;

import java.util.List;

/**
 * News list adapter.
 */
public class NewsAdapter extends PagedNewsAdapter {

    /**
     * Adapter instantiator.
     *
     * @param news     News items
     * @param listener Click events listener
     */
    public NewsAdapter(List<NewsModel> news, NewsActionListener listener) {
        super(news, listener);
    }

    @Override
    public int getItemCount() {
        // The count is exactly the list size, with no extra rows.
        return news.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is a regular news row.
        return TYPE_NEWS;
    }

}
