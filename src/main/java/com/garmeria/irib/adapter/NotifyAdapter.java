/*
 * Shows notifications through the paged news adapter, with unseen ones standing out. Unseen
 * notifications get view type 4 and a fixed background color. Seen ones use TYPE_NEWS and are
 * created and bound by the superclass. Both types use the news row layout and NewsViewHolder.
 */
package com.garmeria.irib.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.irib.R;
import com.garmeria.irib.model.NotifyModel;

import java.util.List;

/**
 * Notification list adapter.
 */
public class NotifyAdapter extends PagedNewsAdapter {


    /**
     * model items.
     */
    private final List<NotifyModel> notifications;


    /**
     * Adapter instantiator.
     *
     * @param notifications Notification items
     * @param listener     Click events listener
     */
    public NotifyAdapter(List<NotifyModel> notifications, NewsActionListener listener) {
        // The superclass receives the same list as its news; a typed reference is kept here so
        // isSeen can be read per position.
        super(notifications, listener);

        this.notifications = notifications;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 4:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_list_item, parent, false);
                // Type 4 uses the news row layout and the listener held by the superclass, so
                // unseen rows look and click like news rows apart from their background.
                return new NewsViewHolder(view, listener);

            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The superclass binds every row first; only type 4 rows then get their background
        // changed.
        super.onBindViewHolder(holder, position);

        switch (getItemViewType(position)) {
            case 4:
                // The background is never reset, but RecyclerView pools holders by view type, so a
                // type 4 holder is only reused for another unseen row.
                if (holder instanceof NewsViewHolder)
                    ((NewsViewHolder) holder).container.setBackgroundColor(Color.parseColor("#77e2e2e2"));
        }

    }


    @Override
    public int getItemViewType(int position) {
        // Seen notifications fall back to TYPE_NEWS, which the superclass creates and binds.
        if (!notifications.get(position).isSeen())
            return 4;

        return TYPE_NEWS;
    }
    @Override
    public int getItemCount() {
        // The count comes from the superclass list, which is the same list as notifications.
        return news.size();
    }





}
