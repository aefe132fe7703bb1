/*
 * Lists saved read-later news in a RecyclerView with one row per entry of the list passed in and
 * no header or footer rows, so adapter positions index that list directly. createLaterViewHolder
 * gives each holder its own listener. A row tap pushes a detail fragment for that entry into
 * main_container on the back stack. The remove button deletes the stored record and then drops the
 * row. bindLaterItem fills in the title, relative time and category, and loads the image through
 * Picasso with the fragment's context.
 */
package com.garmeria.irib.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.garmeria.irib.R;
import com.garmeria.irib.fragments.NewsDetailFragment;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.LaterModel;
import com.garmeria.irib.util.TimeFormat;

import java.util.List;

public class LaterNewsAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, not copied, so removeItem also shrinks the caller's list.
     */
    final private List<LaterModel> items;
    /**
     * Supplies the fragment manager for opening details and the context for image loading.
     */
    final private Fragment fragment;

    public interface LaterActionListener {
        void onItemClick(View v, int position);

        void onRemoveClick(View v, int position);
    }

    public class LaterViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final LaterActionListener listener;
        final ImageView imageView;
        final TextView titleView;
        final TextView timeView;
        final ImageButton removeButton;
        final TextView categoryView;

        public LaterViewHolder(View itemView, LaterActionListener listener) {
            super(itemView);
            this.listener = listener;
            imageView = itemView.findViewById(R.id.later_item_image);
            titleView = itemView.findViewById(R.id.later_item_title);
            timeView = itemView.findViewById(R.id.later_item_time);
            removeButton = itemView.findViewById(R.id.later_item_remove);
            categoryView = itemView.findViewById(R.id.later_item_category);

            itemView.setOnClickListener(this);
            removeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row already removed, before the next layout pass, has no position any more.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (v.getId() == R.id.later_item_remove)
                listener.onRemoveClick(v, position);
            else
                listener.onItemClick(v, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLaterViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLaterItem((LaterViewHolder) holder, position);
    }

    public LaterNewsAdapter(Fragment fragment, List<LaterModel> laterList) {
        items = laterList;
        this.fragment = fragment;
    }

    /**
     * Every created holder gets a fresh anonymous listener that closes over items and fragment, so
     * clicks act on the adapter's current list.
     */
    public LaterViewHolder createLaterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_later_item, parent, false);
        return new LaterViewHolder(view, new LaterActionListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Replaces whatever fills main_container with the detail fragment; addToBackStack
                // is called before commit so that Back restores the list.
                FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                ft.replace(R.id.main_container, NewsDetailFragment.newInstance(items.get(position)));
                ft.commit();
            }

            @Override
            public void onRemoveClick(View v, int position) {
                // The stored record is found by the row's rid and deleted before removeItem runs,
                // because the entry must still be at position for items.get to read it.
                BaseModel.newFindById(LaterModel.class, items.get(position).getRid()).delete();
                removeItem(position);
            }
        });
    }

    public void bindLaterItem(LaterViewHolder holder, int position) {
        LaterModel later = items.get(position);
        holder.titleView.setText(later.getTitle());
        holder.timeView.setText(TimeFormat.relativeTime(later.getPdate()));
        holder.categoryView.setText(later.getCatTitle());

        // A null or empty image address falls back to the placeholder drawable; both branches
        // resize to 400 by 250, so every row keeps the same image size.
        if (later.getNvimg() != null && !later.getNvimg().equals("")) {
            Picasso.with(fragment.getContext())
                    .load(later.getNvimg())
                    .resize(400, 250)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.imageView);
        } else {
            // Loading the placeholder through Picasso into the same view also replaces any request
            // still pending for it from an earlier bind of this recycled holder.
            Picasso.with(fragment.getContext())
                    .load(R.drawable.placeholder)
                    .resize(400, 250)
                    .into(holder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only this row is reported as removed, and the rows after it shift down by one. Later clicks
     * use getAdapterPosition, which reflects that shift even before the next layout pass.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }
}
