/*
 * Runs a paged list screen through three visible states: the list, a progress bar for a full load,
 * and a placeholder with optional retry. Subclasses do the loading in loadData or fetchPage. They
 * must then call showList, showEmptyPlaceholder or showError, which stop the refresh spinner and
 * clear the scroll listener's loading flag. currentPage is shared state: the scroll listener
 * raises it before loadData, showError lowers it after a failed next page, and onRefresh sets it
 * to 1 for the length of one call.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.irib.R;
import com.garmeria.irib.adapter.PagedNewsAdapter;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.view.Placeholder;
import com.jalvenex.recycler.DividerDecoration;

import java.io.Serializable;
import java.util.List;

/**
 * Base of the paged news lists: a list with pull-to-refresh, a progress bar and a placeholder for
 * the empty and error states. Subclasses load the current page in loadData and refresh in
 * fetchPage. Serializable, so a subclass can cache itself in a Bundle.
 */
public abstract class BaseListFragment extends BaseMainFragment
        implements SwipeRefreshLayout.OnRefreshListener, Placeholder.OnRetryClickListener, Serializable {

    protected RecyclerView newsRecyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected ContentLoadingProgressBar progressBar;
    protected Placeholder placeholder;
    protected PagedNewsAdapter adapter;
    /**
     * Raw, so NotifyFragment can keep its NotifyModel items here and hand them to NotifyAdapter.
     */
    protected List newsList;
    /**
     * Pages start at 1. Scrolling to the end and the reload footer advance it before loadData.
     */
    protected int currentPage = 1;
    /**
     * One listener lasts for the fragment's life, so its enabled and loading flags survive the
     * view being recreated.
     */
    protected final LoadMoreListener loadMoreListener = new LoadMoreListener();

    /**
     * Loads the next page when the last row comes into view while scrolling down, unless a page
     * is still loading or the listener was turned off.
     */
    public class LoadMoreListener extends RecyclerView.OnScrollListener {
        /**
         * Turned off by finishLoading; nothing in this class turns it back on, not even a refresh.
         */
        private boolean enabled = true;
        /**
         * Set when a next page is requested and cleared only by showList or showPlaceholder.
         * Because onScrolled fires many times during one scroll, this keeps requests to one page
         * at a time.
         */
        private boolean loading = false;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Only downward scrolls count. With 20 rows the check passes once position 19 is
            // visible; when the last row is the footer, as the notifyItemChanged calls below treat
            // it, the footer must come into view.
            if (enabled && !loading && dy > 0
                    && layoutManager.findLastVisibleItemPosition() >= recyclerView.getAdapter().getItemCount() - 1) {
                loading = true;
                // The page is raised before loadData so the subclass reads the new number, e.g. 1
                // becomes 2.
                setCurrentPage(getCurrentPage() + 1);
                loadData();
            }
        }
    }

    /**
     * Loads page currentPage. It must end in showList, showEmptyPlaceholder or showError, or the
     * loading flag stays set and scrolling never loads another page.
     */
    public abstract void loadData();

    /**
     * onRefresh calls this with 0 while currentPage reads 1.
     */
    public abstract void fetchPage(int page);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_list, container, false);

        newsRecyclerView = rootView.findViewById(R.id.news_list);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe);
        progressBar = rootView.findViewById(R.id.news_list_progress);
        placeholder = rootView.findViewById(R.id.news_list_placeholder);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        newsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        newsRecyclerView.addItemDecoration(new DividerDecoration.Builder(getContext()).build());
        // Added after the layout manager is set, because onScrolled casts the layout manager to
        // LinearLayoutManager.
        newsRecyclerView.addOnScrollListener(loadMoreListener);
        swipeRefreshLayout.setOnRefreshListener(this);
        placeholder.setOnRetryClickListener(this);

        progressBar.show();
        // Loads page currentPage. That is 1 on a new fragment, but it is not reset here when only
        // the view is recreated.
        loadData();
    }

    @Override
    public void onRefresh() {
        // Newer items are on the first page. The page reached by scrolling is kept for the next
        // "load more".
        int page = currentPage;
        currentPage = 1;
        // fetchPage must read currentPage before it returns: the old value is restored right after
        // the call, before any asynchronous reply arrives.
        fetchPage(0);
        currentPage = page;
    }

    @Override
    public void onClick(View view) {
        // Retry from the placeholder reloads the same currentPage behind the full-screen progress
        // bar.
        placeholder.setVisibility(View.GONE);
        progressBar.show();
        loadData();
    }

    public void showList() {
        // The flag is cleared directly so the next scroll to the end can load again.
        loadMoreListener.loading = false;
        progressBar.hide();
        swipeRefreshLayout.setRefreshing(false);
        placeholder.setVisibility(View.GONE);
        newsRecyclerView.setVisibility(View.VISIBLE);
    }

    public void showEmptyPlaceholder() {
        // With no rows yet, an empty result shows a message-only placeholder with no retry button.
        if (newsList == null || newsList.isEmpty()) {
            showPlaceholder("خبری یافت نشد", false);
            return;
        }
        // With rows already shown, an empty next page means the list has ended. An empty refresh
        // changes nothing.
        if (!swipeRefreshLayout.isRefreshing()) {
            finishLoading();
        }
        showList();
    }

    public void showError() {
        if (newsList == null || newsList.isEmpty()) {
            showPlaceholder(getString(R.string.error_general), true);
            return;
        }
        // A failed next page keeps the rows shown and steps the page back, so the next try asks
        // for the same page. The footer is bound again to show its reload text.
        if (!swipeRefreshLayout.isRefreshing()) {
            // E.g. page 3 fails, currentPage goes back to 2, and the next scroll to the end asks
            // for 3 again. A failed refresh leaves the page alone because refresh did not raise
            // it.
            setCurrentPage(getCurrentPage() - 1);
        }
        showList();
        if (adapter != null) {
            adapter.notifyItemChanged(adapter.getItemCount() - 1);
        }
    }

    /**
     * Everything is loaded: scrolling loads no more and the footer shows the completed text.
     */
    public void finishLoading() {
        loadMoreListener.setEnabled(false);
        if (adapter != null) {
            adapter.setCompleted(true);
            adapter.notifyItemChanged(adapter.getItemCount() - 1);
        }
    }

    private void showPlaceholder(String message, boolean retry) {
        // The flag is cleared here as well, because an empty or failed first load also ends a
        // load.
        loadMoreListener.loading = false;
        progressBar.hide();
        swipeRefreshLayout.setRefreshing(false);
        // The list is hidden here and shown again only by showList.
        newsRecyclerView.setVisibility(View.GONE);
        placeholder.setMessageText(message);
        placeholder.setRetryVisible(retry);
        placeholder.setVisibility(View.VISIBLE);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public RecyclerView getRecyclerView() {
        return newsRecyclerView;
    }

    public List<NewsModel> getNewsList() {
        return newsList;
    }

    public void setNewsList(List<NewsModel> newsList) {
        this.newsList = newsList;
    }

    public PagedNewsAdapter getNewsAdapter() {
        return adapter;
    }

    public void setNewsAdapter(PagedNewsAdapter adapter) {
        this.adapter = adapter;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }
}
