/*
 * Lists services and categories mixed in one RecyclerView for managing favorites: services appear
 * as headers and categories can be toggled. Favorite state lives in the "favorite"
 * SharedPreferences, keyed by "<rid>-<title>" with the rid stored as a long value. A click on a
 * category adds or removes its key, flips the tick or cross indicator and shows a toast. Binding
 * reads the same key to choose the indicator.
 */
package com.garmeria.irib.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeria.irib.R;
import com.garmeria.irib.fragments.FavoriteManagerFragment;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.ServiceModel;
import com.garmeria.irib.util.AppSettings;

import java.util.List;

/**
 * Favorite manager adapter.
 */
public class FavoriteAdapter extends RecyclerView.Adapter {

    /**
     * Data set.
     */
    private final List items;

    /**
     * Caller fragment.
     */
    private final FavoriteManagerFragment fragment;

    /**
     * Favorite categories preferences.
     */
    private final SharedPreferences preferences;

    /**
     * Adapter instantiator.
     *
     * @param fragment Caller fragment
     * @param items    Data set
     */
    public FavoriteAdapter(FavoriteManagerFragment fragment, List items) {
        this.items = items;
        this.fragment = fragment;
        // The preferences are opened once per adapter in private mode, and both click handling and
        // binding read from them.
        preferences = AppSettings.getPreferences(fragment.getContext(), "favorite", Context.MODE_PRIVATE);
    }

    @Override
    public int getItemViewType(int position) {
        // Services map to type 0 and categories to 1; any other item also gets 0 and is then bound
        // as a service.
        if (items.get(position) instanceof ServiceModel)
            return 0;
        if (items.get(position) instanceof CategoryModel)
            return 1;
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 builds a header holder with no click handling; type 1 builds a category holder
        // with its own toggle listener.
        switch (viewType) {
            case 0:
                View serviceView = LayoutInflater.from(fragment.getContext())
                        .inflate(R.layout.fragment_favorite_manager_item_service, parent, false);
                return new ServiceViewHolder(serviceView);
            case 1:
                View categoryView = LayoutInflater.from(fragment.getContext())
                        .inflate(R.layout.fragment_favorite_manager_item_category, parent, false);
                return new CategoryViewHolder(categoryView, new FavoriteClickListener() {
                    @Override
                    public void onCategoryClick(View view, int position) {
                        // The position comes from getLayoutPosition at click time, so it indexes
                        // items as currently laid out.
                        CategoryModel category = (CategoryModel) items.get(position);
                        SharedPreferences.Editor editor = preferences.edit();
                        ImageView indicator = view.findViewById(R.id.category_indicator);
                        // For rid 12 and title "Sport", the key is "12-Sport". If that key is
                        // absent, the category is stored with value 12; otherwise it is removed.
                        if (preferences.getAll().get(category.getRid() + "-" + category.getTitle()) == null) {
                            editor.putLong(category.getRid() + "-" + category.getTitle(), category.getRid());
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background, so the next getAll or bind already sees the
                            // change.
                            editor.apply();
                            // The indicator is looked up inside the clicked item view, so only
                            // that row's icon changes without a rebind.
                            indicator.setImageResource(R.drawable.ic_tick);
                            Toast.makeText(fragment.getContext(), "به لیست علاقه مندی ها اضافه شد", Toast.LENGTH_SHORT).show();
                        } else {
                            editor.remove(category.getRid() + "-" + category.getTitle());
                            editor.apply();
                            indicator.setImageResource(R.drawable.ic_cross);
                            Toast.makeText(fragment.getContext(), "از لیست علاقه مندی ها حذف شد", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        }
        // Reached only for a view type other than 0 or 1, since both cases return above.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holder type decides the cast; a CategoryViewHolder expects a CategoryModel at the same
        // position.
        if (holder instanceof ServiceViewHolder) {
            ServiceModel service = (ServiceModel) items.get(position);
            ((ServiceViewHolder) holder).titleView.setText(service.getTitle());
        } else {
            CategoryModel category = (CategoryModel) items.get(position);
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            categoryHolder.titleView.setText(category.getTitle());
            // A missing key reads as the default 0 and shows the cross; any stored non-zero rid
            // shows the tick.
            if (preferences.getLong(category.getRid() + "-" + category.getTitle(), 0) == 0)
                categoryHolder.indicator.setImageResource(R.drawable.ic_cross);
            else
                categoryHolder.indicator.setImageResource(R.drawable.ic_tick);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * View holder for service items.
     *
     */
    private class ServiceViewHolder extends RecyclerView.ViewHolder {

        /**
         * Service title view.
         */
        public final TextView titleView;

        /**
         * View holder instantiator.
         *
         * @param itemView Service item view
         */
        public ServiceViewHolder(View itemView) {
            super(itemView);
            // Only the title is bound for service rows.
            titleView = itemView.findViewById(R.id.service_header);
        }

    }

    /**
     * View holder for category items.
     *
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Indicator view.
         */
        public final ImageView indicator;

        /**
         * Category title view.
         */
        public final TextView titleView;

        /**
         * Click listener.
         */
        public final FavoriteClickListener listener;

        /**
         * View holder instantiator.
         *
         * @param itemView Category item view
         * @param listener Click listener
         */
        public CategoryViewHolder(View itemView, FavoriteClickListener listener) {
            super(itemView);
            this.listener = listener;
            indicator = itemView.findViewById(R.id.category_indicator);
            titleView = itemView.findViewById(R.id.category_header);
            // The whole item view is clickable, and the clicked view passed on is this item view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the position at click time, which the listener uses to look
            // up the category.
            listener.onCategoryClick(view, getLayoutPosition());
        }

    }

    /**
     * Favorite click listener
     *
     */
    public interface FavoriteClickListener {

        /**
         * Click on an item.
         *
         * @param view     Clicked item
         * @param position Position of current item in the list
         */
        void onCategoryClick(View view, int position);

    }

}
