/*
 * Keeps the paged news list's footer at position news.size() but draws every other row, position 0
 * included, with the ordinary news layout instead of the large first-item one.
 */
package com.garmeria.irib.adapter;

import com.garmeria.irib.model.NewsModel;

import java.util.List;

public class EndOfListNewsAdapter extends PagedNewsAdapter {
    public EndOfListNewsAdapter(List<? extends NewsModel> newsList, PagedNewsAdapter.NewsActionListener listener) {
        super(newsList, listener);
    }

    @Override
    public int getItemViewType(int position) {
        if (news.size() == position)
            return TYPE_RELOAD;
        else return TYPE_NEWS;
    }
}
