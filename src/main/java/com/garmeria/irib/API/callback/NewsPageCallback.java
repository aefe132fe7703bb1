/*
 * Receives one page of news for a paged list fragment and either builds the list or extends it.
 * The first reply, seen when the recycler has no adapter, stores the list in the fragment and
 * attaches a PagedNewsAdapter over it. Later replies are appended (non-zero position) or prepended
 * (position 0) to that adapter, and the view scrolls to match. A shown page is saved one second
 * later on the activity's scheduler. A non-2xx response and a transport failure both show the
 * fragment's error view.
 */
package com.garmeria.irib.API.callback;

import android.view.View;

import com.garmeria.irib.R;
import com.garmeria.irib.adapter.PagedNewsAdapter;
import com.garmeria.irib.fragments.BaseListFragment;
import com.garmeria.irib.fragments.NewsPagerFragment;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.NewsModel;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * News page callback.
 */
public class NewsPageCallback implements Callback<List<NewsModel>> {

    /**
     * News page fragment.
     */
    private final BaseListFragment fragment;

    /**
     * Position to scroll to.
     */
    private final int position;

    /**
     * The service ID.
     */
    private final long serviceId;

    /**
     * Callback instantiator.
     *
     * @param fragment News page
     * @param position Position to scroll to
     * @param serviceId ID of the service
     */
    public NewsPageCallback(BaseListFragment fragment, int position, long serviceId) {
        this.fragment = fragment;
        this.position = position;
        this.serviceId = serviceId;
    }

    @Override
    public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
        // Retrofit calls onResponse for HTTP error codes too, so only a 2xx reply reaches the
        // list-building branch.
        if (response.isSuccessful()) {
            final List<NewsModel> news = response.body();
            if (news == null || news.isEmpty()) {
                if(fragment.isAdded()) fragment.showEmptyPlaceholder();
            } else {
                // Only service 1 gets its id stamped onto every item; for other services the items
                // keep the service id from the reply. The long is narrowed to int.
                if(serviceId==1){
                    for(NewsModel n:news){
                        n.setService_id((int)serviceId);
                    }
                }
                BaseModel.setLangList(news);
                // A null adapter marks the first page; every later page goes to the else branch
                // and reuses the existing adapter.
                if (fragment.getRecyclerView().getAdapter() == null) {
                    fragment.setNewsList(news);
                    // The listener reads fragment.getNewsList() at click time, so the pager
                    // receives whatever list the fragment holds when a row is tapped.
                    fragment.setNewsAdapter(new PagedNewsAdapter(fragment.getNewsList(), new PagedNewsAdapter.NewsActionListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            fragment.getMainActivity().showFragment(NewsPagerFragment.newInstance(fragment.getNewsList(), position), "خبر", true);
                        }
                        @Override
                        public void onReloadClick(View view, int position) {
                            view.findViewById(R.id.news_list_reload_placeholder).setVisibility(View.GONE);
                            view.findViewById(R.id.news_list_reload_progress).setVisibility(View.VISIBLE);
                            // The page is bumped before loadData, so the fragment's page counter
                            // already points at the next page when loading starts.
                            fragment.setCurrentPage(fragment.getCurrentPage() + 1);
                            fragment.loadData();
                        }
                    }));
                    fragment.getRecyclerView().setAdapter(fragment.getNewsAdapter());
                } else {
                    // A non-zero position appends and keeps the view at that row; for example, 20
                    // scrolls back to row 20 after the new items are added. Position 0 prepends
                    // and scrolls to the top. Both branches cast the adapter to PagedNewsAdapter.
                    if (position != 0) {
                        ((PagedNewsAdapter) fragment.getRecyclerView().getAdapter()).appendNews(news);
                        fragment.getRecyclerView().scrollToPosition(position);
                    } else {
                        ((PagedNewsAdapter) fragment.getRecyclerView().getAdapter()).prependNews(news);
                        fragment.getRecyclerView().scrollToPosition(0);
                    }
                }
                // The adapter changes above happen even when the fragment is detached; only
                // showing the list and scheduling the save need it added.
                if(fragment.isAdded()) {
                    fragment.showList();
                    // Saving is delayed one second on the activity's scheduler rather than run
                    // inside the callback.
                    fragment.getMainActivity().scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            NewsModel.saveOrUpdateList(news);
                        }
                    }, 1, TimeUnit.SECONDS);
                }
            }
        } else {
            // A reply that is not 2xx is treated like a failure.
            if(fragment.isAdded()) fragment.showError();
        }
    }

    @Override
    public void onFailure(Call<List<NewsModel>> call, Throwable t) {
        if(fragment.isAdded()) fragment.showError();
    }

}
