package com.garmeria.irib.adapter;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.API.callback.NewsListCallback;
import com.garmeria.irib.R;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.fragments.FavoriteViewFragment;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.CategoryModel;

/**
 * Favorite categories adapter.
 */
public class CategoryAdapter extends RecyclerView.Adapter{

    /**
     * Fragment containing the view.
     */
    private final FavoriteViewFragment fragment;
    /**
     * Shared across binds. It is written in bind and read right away by loadCategoryNews, so the
     * request uses the rid of the row being bound.
     */
    private Long selectedRid;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSectionViewHolder((CategorySectionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSectionViewHolder(parent, viewType);
    }

    /**
     * Adapter instantiator.
     *
     * @param fragment Fragment containing the view
     */
    public CategoryAdapter(FavoriteViewFragment fragment) {

        this.fragment = fragment;
    }

    /**
     * Create Category section view holder instance.
     *
     * @param parent   Recycler view
     * @param viewType Type of the cell to create
     * @return Category section view holder
     */
    public CategorySectionViewHolder createSectionViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(fragment.getContext()).inflate(R.layout.fragment_favorite_view_items, parent, false);
        return new CategorySectionViewHolder(v);
    }

    /**
     * Set data to the view holder.
     *
     * @param holder   Category section view holder
     * @param position Position of current item in the list
     */
    public void bindSectionViewHolder(final CategorySectionViewHolder holder, int position) {
        // Favorites must hold Long values, and the position indexes them directly.
        selectedRid=(Long) fragment.getFavorites().get(position);
        CategoryModel model=  BaseModel.newFindById(CategoryModel.class, selectedRid.intValue());
        // A reused holder drops what it showed for its earlier category, and a late reply to that
        // category's request no longer reaches it.
        holder.rid=selectedRid;
        holder.titleView.setText(null);
        holder.subList.setVisibility(View.GONE);
        holder.placeholderView.setVisibility(View.GONE);
        holder.progress.setVisibility(model!=null ? View.VISIBLE : View.GONE);
        // An unknown rid leaves the row untitled and sends no request.
        if(model!=null) {
            holder.titleView.setText(model.getTitle());
            // Every bind, including a rebind of a reused holder, sends a new page-1 request for
            // that section.
            loadCategoryNews(holder);
            LinearLayoutManager rll=new LinearLayoutManager(fragment.getContext());
            // Auto-measure lets the nested list size itself to its content inside the outer list.
            rll.setAutoMeasureEnabled(true);
            holder.subList.setLayoutManager(rll);
        }
    }

    @Override
    public int getItemCount() {
        return fragment.getFavorites().size();
    }

    /**
     * Load category news to this section.
     *
     * @param holder Category section view holder
     */
    public void loadCategoryNews(final CategorySectionViewHolder holder) {
        // Always asks for page 1 in JSON, in the current language.
        ApiClient.createApi().getCategoryAllNews(Language.code, "json", selectedRid.intValue(), 1).enqueue(new NewsListCallback(fragment,CategoryAdapter.this ,holder));
    }

    /**
     * View holder for category sections.
     *
     */
    public class CategorySectionViewHolder extends RecyclerView.ViewHolder {

        /**
         * Category title view.
         */
        public final TextView titleView;

        /**
         * Category news list view.
         */
        public final RecyclerView subList;

        /**
         * Loading progress bar.
         */
        public final ContentLoadingProgressBar progress;

        /**
         * Category placeholder view.
         */
        public final TextView placeholderView;

        /**
         * Rid of the category the holder is bound to.
         */
        public long rid;

        /**
         * Category section view holder instantiator.
         *
         * @param view Category section view
         */
        public CategorySectionViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.category_sub_title);
            subList = view.findViewById(R.id.category_sub_list);
            progress = view.findViewById(R.id.category_sub_progress);
            placeholderView = view.findViewById(R.id.category_sub_placeholder);
        }

        /**
         * Show category news list.
         *
         * @param adapter Set news list section
         */
        public void showNewsList(NewsAdapter adapter) {
            subList.setAdapter(adapter);
            progress.setVisibility(View.GONE);
            placeholderView.setVisibility(View.GONE);
            subList.setVisibility(View.VISIBLE);
        }

        /**
         * Show placeholder for category newsList.
         *
         * @param text Placeholder text
         */
        public void showPlaceholderText(String text) {
            progress.setVisibility(View.GONE);
            placeholderView.setText(text);
            placeholderView.setVisibility(View.VISIBLE);
        }

        /**
         * Show placeholder for category newsList.
         *
         * @param stringRes String resource for placeholder
         */
        public void showPlaceholderRes(int stringRes) {
            // Resolving the resource needs the fragment attached. The callback checks isAdded
            // before it calls this.
            showPlaceholderText(fragment.getString(stringRes));
        }

        /**
         * Show placeholder for category newsList.
         */
        public void showPlaceholder() {
            // Keeps whatever text the placeholder already holds.
            progress.setVisibility(View.GONE);
            placeholderView.setVisibility(View.VISIBLE);
        }

    }
}
