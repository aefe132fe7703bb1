/*
 * Fills one favorite-category row with that category's news once the request made by
 * CategoryAdapter returns, or with a placeholder. The constructor records the rid the holder is
 * bound to, and both onResponse and onFailure drop the reply if the holder has been rebound since.
 * A non-empty reply gets its language set through BaseModel.setLangList and is wrapped in a
 * NewsAdapter. That adapter's listener opens a news pager on click and, on reload, moves the
 * fragment to its next page. View updates happen only while the fragment is added.
 */
package com.garmeria.irib.API.callback;

import android.view.View;

import com.squareup.picasso.Picasso;
import com.garmeria.irib.R;
import com.garmeria.irib.adapter.CategoryAdapter;
import com.garmeria.irib.adapter.NewsAdapter;
import com.garmeria.irib.adapter.PagedNewsAdapter;
import com.garmeria.irib.fragments.FavoriteViewFragment;
import com.garmeria.irib.fragments.NewsPagerFragment;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.NewsModel;

import java.net.ConnectException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * News list callback.
 */
public class NewsListCallback implements Callback<List<NewsModel>> {

    /**
     * News fragment.
     */
    private final FavoriteViewFragment fragment;

    /**
     * Holder of the view.
     */
    private final CategoryAdapter.CategorySectionViewHolder categoryHolder;

    /**
     * Rid of the category asked for. The holder may be bound to another one when the reply comes.
     */
    private final long rid;

    /**
     * Callback instantiator.
     *
     * @param fragment        News fragment
     * @param adapter         News list adapter
     * @param categoryHolder  Holder of the view
     */
    public NewsListCallback(FavoriteViewFragment fragment, CategoryAdapter adapter, CategoryAdapter.CategorySectionViewHolder categoryHolder) {
        // The adapter argument is not stored; only the fragment, the holder and its rid are kept.
        this.fragment = fragment;
        this.categoryHolder = categoryHolder;
        this.rid = categoryHolder.rid;
    }

    @Override
    public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
        // Without this check, a late reply for the old category would overwrite a recycled holder
        // that now shows a different category.
        if (categoryHolder.rid != rid) return;
        final List<NewsModel> news = response.body();
        // A null body and an empty list both end here; showPlaceholder only toggles visibility and
        // keeps whatever text the placeholder already had.
        if (news == null || news.isEmpty()) {
            if (fragment.isAdded()) categoryHolder.showPlaceholder();
        } else {
            // Language is applied to the whole list before it reaches the adapter, so every row is
            // bound with it already set.
            BaseModel.setLangList(news);
            PagedNewsAdapter.NewsActionListener listener = new PagedNewsAdapter.NewsActionListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The pager gets the list fetched by this request, not the fragment's list,
                    // and opens at the clicked row.
                    fragment.getMainActivity().showFragment(NewsPagerFragment.newInstance(news, position), "خبر", true);
                }
                @Override
                public void onReloadClick(View view, int position) {
                    // The placeholder is swapped for the progress bar inside the clicked row, so
                    // the row shows loading while the next page is requested.
                    view.findViewById(R.id.news_list_reload_placeholder).setVisibility(View.GONE);
                    view.findViewById(R.id.news_list_reload_progress).setVisibility(View.VISIBLE);
                    // The page is incremented before loadData is called, so the fragment's page
                    // counter already points at the next page when loading starts.
                    fragment.setCurrentPage(fragment.getCurrentPage() + 1);
                    fragment.loadData();
                }
            };
            NewsAdapter adapter = new NewsAdapter(news, listener);
            // The adapter is built either way, but it is attached and the refresh spinner is
            // stopped only while the fragment is added.
            if(fragment.isAdded()) {
                categoryHolder.showNewsList(adapter);
                fragment.getSwipeRefreshLayout().setRefreshing(false);
            }
            // The list cannot be empty in this branch, so get(0) has an item; its service id names
            // the image tag. For service id 3, the tag is "IMAGELIST 3".
            NewsModel n=news.get(0);
            // Runs even when the fragment is detached, so Picasso requests under that tag resume
            // in either case.
            Picasso.with(fragment.getContext()).resumeTag("IMAGELIST " +n.getService_id());
        }
    }

    @Override
    public void onFailure(Call<List<NewsModel>> call, Throwable t) {
        // The same rebinding check as in onResponse keeps a failure from replacing another
        // category's content.
        if (categoryHolder.rid != rid) return;
        // A ConnectException gets the network message; any other throwable gets the general one.
        if (t instanceof ConnectException) {
            if(fragment.isAdded()) categoryHolder.showPlaceholderRes(R.string.error_network);
        } else {
            if(fragment.isAdded()) categoryHolder.showPlaceholderRes(R.string.error_general);
        }
    }

}
