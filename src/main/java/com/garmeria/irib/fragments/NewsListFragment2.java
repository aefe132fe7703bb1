/*
 * Shows news in four tabs. Tab 3 merges the start page of several sections into one list with
 * section-name header rows. Tabs 1 and 2 page through the "visited" and "latest" lists, and tab 0
 * pages through section 10 and shows the report button. Each tab has its own ItemList store and
 * page counter. A response is always added to its tab's store, but it touches the RecyclerView
 * only if the fragment is attached and that tab is still selected. After first setup the fragment
 * stores itself in the activity's bundleCache; while that entry exists, onCreateView returns the
 * cached fragment's view and onViewCreated does nothing, and onDestroyView removes the entry.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenex.recycler.DividerDecoration;
import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.R;
import com.garmeria.irib.adapter.EndOfListNewsAdapter;
import com.garmeria.irib.adapter.NewsListAdapter;
import com.garmeria.irib.adapter.NewsPagedAdapter;
import com.garmeria.irib.adapter.PagedNewsAdapter;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.util.ItemList;
import com.garmeria.view.Placeholder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import recyclerview.animators.list.item.ListItemAnimator;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class NewsListFragment2 extends BaseMainFragment
        implements TabLayout.OnTabSelectedListener,
        SwipeRefreshLayout.OnRefreshListener,
        Placeholder.OnRetryClickListener,
        Serializable {

    /**
     * The reload row that last asked for another page. The paged callbacks hide it or put its
     * retry text back; it is null until the first reload click.
     */
    private View currentView;

    protected RecyclerView newsList;
    protected SwipeRefreshLayout refreshLayout;
    protected Placeholder placeholder;
    protected ContentLoadingProgressBar progressBar;
    protected NewsListAdapter adapter;

    private TabLayout tabLayout;
    private FloatingActionButton reportFab;
    /**
     * Index of the selected tab. Every callback compares it with its own tab before touching the
     * list or placeholder, so a late answer cannot draw over another tab.
     */
    private int currentTab;

    private final long serviceId = 1L;
    private final String[] tabTitles = {
            "شهروند خبر",
            "پربازدیدها",
            "آخرین اخبار",
            "ویژه ها"};
    /**
     * Ids requested for tab 3. Only ids that newFindById finds become keys of sectionNews, and
     * their order here fixes the order of sections in the merged list.
     */
    private final int[] sectionIds = {1, 420, 421, 422, 424, 423, 425, 426, 428};
    protected final int startPage = 1;
    /**
     * Next page for each paged tab. It is incremented before each reload request, decremented when
     * that request fails, and reset to 1 on refresh.
     */
    protected int latestPage = 1;
    /**
     * Same page bookkeeping as latestPage, for the visited tab.
     */
    protected int visitedPage = 1;
    /**
     * Same page bookkeeping as latestPage, for the top tab (section 10).
     */
    protected int topPage = 1;

    /**
     * Tab 3 rows: String section names and NewsModel items mixed together, rebuilt by
     * getMixedItems. The same instance is handed to the adapter on tab reselection.
     */
    protected final ItemList<Object> mixedItems = new ItemList<>();
    /**
     * The tab 3 news without header rows, in the same order, handed to the news pager so positions
     * index only news.
     */
    private final ItemList<NewsModel> flatNews = new ItemList<>();
    /**
     * Section to its news list. A null value means that section's response has not arrived, and
     * insertion order gives the order of sections on screen.
     */
    private LinkedHashMap<SectionModel, List<NewsModel>> sectionNews = new LinkedHashMap<>();
    private final ItemList<NewsModel> latestNews = new ItemList<>();
    private final ItemList<NewsModel> visitedNews = new ItemList<>();
    private final ItemList<NewsModel> topNews = new ItemList<>();

    /**
     * Switches a reload row to its spinner while a next page is being fetched.
     */
    private void hideRetry(View view) {
        ContentLoadingProgressBar progressBar = view.findViewById(R.id.news_list_reload_progress);
        TextView textView = view.findViewById(R.id.news_list_reload_placeholder);
        // hide retry
        progressBar.show();
        textView.setVisibility(View.GONE);
    }

    /**
     * Puts a reload row back to its tappable text so another page can be requested.
     */
    private void showRetry(View view) {
        ContentLoadingProgressBar progressBar = view.findViewById(R.id.news_list_reload_progress);
        TextView textView = view.findViewById(R.id.news_list_reload_placeholder);
        // show retry
        progressBar.hide();
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * One callback is shared by every section request, so the section is not known from the
     * callback itself and is recovered from the request URL.
     */
    final Callback<List<NewsModel>> sectionCallback = new Callback<List<NewsModel>>() {
        @Override
        public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
            // An error status has no body; it is handled as a failed request.
            if (!response.isSuccessful()) {
                onFailure(call, new HttpException(response));
                return;
            }
            if (sectionNews == null) {
                sectionNews = new LinkedHashMap<>();
            }
            // the section id is the second-to-last segment of the request path
            List<String> urlSegments = call.request().url().encodedPathSegments();
            // For example, a path whose last two segments are 420 and 1 yields section id 420. A
            // non-numeric segment would throw NumberFormatException here.
            SectionModel sectionModel = BaseModel.newFindById(SectionModel.class, Integer.parseInt(urlSegments.get(urlSegments.size() - 2)));
            // A response for an id with no local SectionModel is dropped and never shown.
            if (sectionModel != null) {
                sectionNews.put(sectionModel, response.body());
                if (isAdded() && currentTab == 3) {
                    // The whole adapter is rebuilt on each arriving section, so the list grows as
                    // sections come in while keeping sectionNews order rather than arrival order.
                    newsList.setAdapter(new NewsListAdapter(getMixedItems(), newsItemListener));
                    showList();
                }
            }
        }

        @Override
        public void onFailure(Call<List<NewsModel>> call, Throwable t) {
            t.printStackTrace();
            // The empty placeholder appears only while no section has loaded.
            if (countLoadedSections() == 0 && isAdded() && currentTab == 3)
                showEmpty();
        }
    };

    final Callback<List<NewsModel>> latestCallback = new Callback<List<NewsModel>>() {
        @Override
        public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
            if (!response.isSuccessful()) {
                onFailure(call, new HttpException(response));
                return;
            }
            if (isAdded() && currentTab == 2) {
                RecyclerView.Adapter adapter = newsList.getAdapter();
                // The second constructor argument works as a tab marker, 1 for latest and 2 for
                // visited, so a leftover adapter from the other tab is replaced rather than
                // appended to.
                if (adapter instanceof NewsPagedAdapter && ((NewsPagedAdapter) adapter).getPageSize() == 1) {
                    ((NewsPagedAdapter) newsList.getAdapter()).addNews(response.body());
                    showList();
                } else {
                    newsList.setAdapter(new NewsPagedAdapter(response.body(), 1, pagedItemListener));
                    showList();
                }

                // A page with fewer than 40 items is taken as the last one and its reload row is
                // hidden; otherwise the row shows retry again. For example, 40 items keep the row
                // and 12 hide it.
                if (response.body().size() < 40 && currentView != null) {
                    currentView.setVisibility(View.GONE);
                } else if (currentView != null) showRetry(currentView);
            }
            // Stored even when another tab is showing, so selecting this tab later shows the items
            // without a new request.
            latestNews.addAll(response.body());
        }

        @Override
        public void onFailure(Call<List<NewsModel>> call, Throwable t) {
            t.printStackTrace();
            // A next page that failed gives its reload row back and is asked for again; a first
            // page that failed shows the empty placeholder on its tab.
            if (!latestNews.hasNoItems()) {
                --latestPage;
                if (currentView != null) showRetry(currentView);
            } else if (isAdded() && currentTab == 2)
                showEmpty();
        }
    };

    final Callback<List<NewsModel>> visitedCallback = new Callback<List<NewsModel>>() {
        @Override
        public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
            if (!response.isSuccessful()) {
                onFailure(call, new HttpException(response));
                return;
            }
            if (isAdded() && currentTab == 1) {
                RecyclerView.Adapter adapter = newsList.getAdapter();
                if (adapter != null && adapter instanceof NewsPagedAdapter && ((NewsPagedAdapter) adapter).getPageSize() == 2) {
                    ((NewsPagedAdapter) newsList.getAdapter()).addNews(response.body());
                    showList();
                } else {
                    newsList.setAdapter(new NewsPagedAdapter(response.body(), 2, pagedItemListener));
                    showList();
                }

                if (response.body().size() < 40 && currentView != null) {
                    currentView.setVisibility(View.GONE);
                } else if (currentView != null) showRetry(currentView);
            }
            visitedNews.addAll(response.body());
        }

        @Override
        public void onFailure(Call<List<NewsModel>> call, Throwable t) {
            t.printStackTrace();
            if (!visitedNews.hasNoItems()) {
                --visitedPage;
                if (currentView != null) showRetry(currentView);
            } else if (isAdded() && currentTab == 1)
                showEmpty();
        }
    };

    final Callback<List<NewsModel>> topCallback = new Callback<List<NewsModel>>() {
        @Override
        public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
            if (!response.isSuccessful()) {
                onFailure(call, new HttpException(response));
                return;
            }
            if (isAdded() && currentTab == 0) {
                RecyclerView.Adapter adapter = newsList.getAdapter();
                if (adapter != null && adapter instanceof EndOfListNewsAdapter) {
                    ((EndOfListNewsAdapter) newsList.getAdapter()).appendNews(response.body());
                    showList();
                } else {
                    newsList.setAdapter(new EndOfListNewsAdapter(response.body(), topItemListener));
                    showList();
                }

                // Unlike the paged tabs, the top tab treats only an empty page as the end, not a
                // short one.
                if (response.body().size() == 0 && currentView != null) {
                    currentView.setVisibility(View.GONE);
                } else if (currentView != null) showRetry(currentView);
            }
            topNews.addAll(response.body());
        }

        @Override
        public void onFailure(Call<List<NewsModel>> call, Throwable t) {
            t.printStackTrace();
            if (!topNews.hasNoItems()) {
                --topPage;
                if (currentView != null) showRetry(currentView);
            } else if (isAdded() && currentTab == 0)
                showEmpty();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cache key is "service 1", built from serviceId; the same key is read in
        // onViewCreated and removed in onDestroyView.
        Bundle cacheBundle = getMainActivity().bundleCache.get("service " + serviceId);
        if (cacheBundle == null) {

            View view = inflater.inflate(R.layout.fragment_service_list, container, false);
            progressBar = view.findViewById(R.id.news_list_progress);
            refreshLayout = view.findViewById(R.id.swipe);
            newsList = view.findViewById(R.id.news_list);
            placeholder = view.findViewById(R.id.news_list_placeholder);
            tabLayout = view.findViewById(R.id.tabs);
            reportFab = view.findViewById(R.id.report_add);
            // Every known section is registered with a null list before any request, so the merged
            // order is set by sectionIds and not by response timing.
            sectionNews = new LinkedHashMap<SectionModel, List<NewsModel>>();

            for (int id : sectionIds) {
                SectionModel item = BaseModel.newFindById(SectionModel.class, id);
                if (item != null) {
                    sectionNews.put(item, null);
                }
            }

            reportFab.setOnClickListener(reportClickListener);

            return view;
        } else {

            NewsListFragment2 newsListFragment = (NewsListFragment2) cacheBundle.getSerializable("fragment");
            assert newsListFragment != null;
            // The cached fragment's view is returned, and this instance does no setup of its own
            // because onViewCreated skips everything while the cache entry exists.
            return newsListFragment.getView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Bundle cacheBundle = getMainActivity().bundleCache.get("service " + serviceId);

        if (cacheBundle == null) {

            newsList.setAdapter(adapter);
            newsList.addItemDecoration(new DividerDecoration.Builder(getContext()).build());
            newsList.setItemAnimator(new ListItemAnimator());
            refreshLayout.setOnRefreshListener(this);


            for (String title : tabTitles) {
                TabLayout.Tab tab = tabLayout.newTab()
                        .setCustomView(R.layout.tab_new)
                        .setText(title);
                tabLayout.addTab(tab);
            }
            currentTab = 3;
            // The listener is added before the select call, so the selection of tab 3 is delivered
            // to onTabSelected.
            tabLayout.addOnTabSelectedListener(this);
            tabLayout.getTabAt(currentTab).select();

            loadSections();


            placeholder.setOnRetryClickListener(this);
            // put this section tab into cache
            Bundle bundle = new Bundle();
            // The fragment puts itself in the bundle as a Serializable, which is why the class
            // implements Serializable.
            bundle.putSerializable("fragment", this);
            getMainActivity().bundleCache.put("service " + serviceId, bundle);
        }
    }

    @Override
    public void onRefresh() {
        newsList.setAdapter(null);
        switch (currentTab) {
            case 0:
                topPage = 1;
                topNews.clear();
                loadTop();
                break;
            case 1:
                visitedPage = 1;
                visitedNews.clear();
                loadVisited();
                break;
            case 2:
                latestPage = 1;
                latestNews.clear();
                newsList.setAdapter(null);
                loadLatest();
                break;
            case 3:
                // Emptying mixedItems makes getMixedItems rebuild it from scratch when the new
                // section responses arrive.
                mixedItems.clear();
                // flattenNews returns the flatNews field itself, so this empties that cache.
                // sectionNews keeps its keys; their pages count as not arrived until the new
                // responses come in.
                flattenNews().clear();
                for (SectionModel sectionModel : sectionNews.keySet())
                    sectionNews.put(sectionModel, null);
                loadSections();
                break;
        }
    }

    private void loadVisited() {
        // The page number is read when the call is queued, so the reload listeners must change the
        // counter before calling this.
        ApiClient.createApi().getMost(Language.code, "json", "visited", visitedPage).enqueue(visitedCallback);
    }

    private void loadLatest() {
        ApiClient.createApi().getMost(Language.code, "json", "latest", latestPage).enqueue(latestCallback);
    }

    private void loadSections() {
        showLoading();
        // One request per section id, all with startPage and all with the same callback, so
        // answers may arrive in any order.
        for (int i = 0; i < sectionIds.length; i++) {
            int id = sectionIds[i];
            ApiClient.createApi().getSectionAllNewsByOrder(Language.code, "json", id, startPage)
                    .enqueue(sectionCallback);
        }
    }

    private void loadTop() {
        // The top tab reads section 10 through the same section endpoint, paging with topPage.
        ApiClient.createApi().getSectionAllNewsByOrder(Language.code, "json", 10L, topPage).enqueue(topCallback);
    }

    @Override
    public void onClick(View view) {
    }

    private final View.OnClickListener reportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the report form, titled with the nav_report string.
            getMainActivity().showFragment(new ReportFragment(), getResources().getString(R.string.nav_report), true);

        }
    };

    private final NewsListAdapter.NewsClickListener newsItemListener = new NewsListAdapter.NewsClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            switch (currentTab) {
                case 0:
                    getMainActivity().showFragment(NewsPagerFragment.newInstance(topNews, position), "خبر", true);
                    break;
                case 1:
                    getMainActivity().showFragment(NewsPagerFragment.newInstance(visitedNews, position), "خبر", true);
                    break;
                case 2:
                    getMainActivity().showFragment(NewsPagerFragment.newInstance(latestNews, position), "خبر", true);
                    break;
                case 3:
                    // A position in the merged list also counts header rows, so it is mapped to an
                    // index in flattenNews. For example, with section A (rid 1, 2 news) and then
                    // section B (3 news), the rows are A1, A2, "B", B1, B2, B3, so tapping
                    // position 4 (B2) gives flat index 3.
                    NewsModel newsItem = (NewsModel) mixedItems.get(position);
                    int adjustedPosition = flattenNews().indexOf(newsItem);
                    getMainActivity().showFragment(NewsPagerFragment.newInstance(flattenNews(), adjustedPosition), "خبر", true);
                    break;
            }
        }

        @Override
        public void onHeaderClick(View view, int position) {

        }
    };

    private final NewsPagedAdapter.PagedNewsListener pagedItemListener = new NewsPagedAdapter.PagedNewsListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Rows in a paged list open the pager through the same per-tab switch as the merged
            // list.
            newsItemListener.onItemClick(view, position);
        }

        @Override
        public void onReloadClick(View view, int position) {
            // The tapped row shows progress and is remembered so the callback can later hide it or
            // restore its retry text.
            hideRetry(view);
            currentView = view;
            if (currentTab == 2) {
                ++latestPage;
                loadLatest();
            } else if (currentTab == 1) {
                ++visitedPage;
                loadVisited();
            } else {
                // Every tab other than 1 and 2, including tab 0, falls through to the top list.
                ++topPage;
                loadTop();
            }
        }
    };

    private final PagedNewsAdapter.NewsActionListener topItemListener = new PagedNewsAdapter.NewsActionListener() {
        @Override
        public void onItemClick(View view, int position) {
            newsItemListener.onItemClick(view, position);
        }

        @Override
        public void onReloadClick(View view, int position) {
            hideRetry(view);
            currentView = view;
            if (currentTab == 2) {
                ++latestPage;
                loadLatest();
            } else if (currentTab == 1) {
                ++visitedPage;
                loadVisited();
            } else {
                ++topPage;
                loadTop();
            }
        }
    };

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        currentTab = tab.getPosition();
        // Each case shows a copy of the stored list when it has items (a later page is added to
        // both), and fetches otherwise.
        showLoading();

        switch (currentTab) {
            case 0:
                if (topNews.hasNoItems()) loadTop();
                else {
                    newsList.setAdapter(new EndOfListNewsAdapter(new ArrayList<>(topNews), topItemListener));
                    showList();
                }
                // The report button is shown only on tab 0; onTabUnselected hides it again when
                // that tab is left.
                reportFab.show();
                break;
            case 1:
                if (visitedNews.hasNoItems()) loadVisited();
                else {
                    newsList.setAdapter(new NewsPagedAdapter(new ArrayList<>(visitedNews), 2, pagedItemListener));
                    showList();
                }
                break;
            case 2:
                if (latestNews.hasNoItems()) loadLatest();
                else {
                    newsList.setAdapter(new NewsPagedAdapter(new ArrayList<>(latestNews), 1, pagedItemListener));
                    showList();
                }
                break;
            case 3:
                if (mixedItems.hasNoItems()) loadSections();
                else {
                    // Unlike the other cases, tab 3 passes mixedItems itself rather than a copy.
                    newsList.setAdapter(new NewsListAdapter(mixedItems, newsItemListener));
                    showList();
                }
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (tab.getPosition() == 0) {
            reportFab.hide();
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Counts the sections whose response has arrived, that is, keys with a non-null list.
     */
    private int countLoadedSections() {
        int countLoaded = 0;
        for (List<NewsModel> newsModels : sectionNews.values()) {
            countLoaded += (newsModels != null) ? 1 : 0;
        }
        return countLoaded;
    }

    /**
     * showList, showLoading and showEmpty each make exactly one of list, progress bar or
     * placeholder visible, and each also stops the swipe-refresh spinner.
     */
    private void showList() {
        progressBar.setVisibility(View.GONE);
        newsList.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
        placeholder.setVisibility(View.GONE);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        newsList.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        placeholder.setVisibility(View.GONE);
    }

    private void showEmpty() {
        progressBar.setVisibility(View.GONE);
        newsList.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        placeholder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // clear cache reference
        getMainActivity().bundleCache.remove("service " + serviceId);
        super.onDestroyView();
    }

    /**
     * Returns the cached flatNews unless its size differs from the total of all arrived section
     * lists, in which case it is rebuilt in sectionNews order. For example, sections of 10 and 5
     * news against a cache of 10 trigger a rebuild to 15. The check compares sizes only.
     */
    private List<NewsModel> flattenNews() {
        boolean cachedUpToDate = false;

        if (flatNews.size() != 0) {
            int totalNews = 0;
            for (List<NewsModel> newsModels : sectionNews.values()) {
                totalNews += newsModels != null ? newsModels.size() : 0;
            }
            cachedUpToDate = flatNews.size() == totalNews;
        }
        if (flatNews.size() == 0 ||
                !cachedUpToDate) {
            flatNews.clear();
            List<NewsModel> items = new ArrayList<>();
            for (SectionModel model :
                    sectionNews.keySet()) {
                if (sectionNews.get(model) != null)
                    items.addAll(sectionNews.get(model));
            }
            flatNews.addAll(items);
        }

        return flatNews;
    }

    public List<Object> getMixedItems() {
        boolean cachedUpToDate = false;

        if (mixedItems.size() != 0) {
            int totalNews = 0;
            for (List<NewsModel> newsModels : sectionNews.values()) {
                totalNews += newsModels != null ? newsModels.size() : 0;
            }
            // The expected size counts one header for every key but one, plus all news. For
            // example, 9 keys with 3 sections of 10 news each give 8 + 30 = 38.
            cachedUpToDate = mixedItems.size() == sectionNews.keySet().size() - 1 + totalNews;
        }

        // mixedItems data is out of date

        if (mixedItems.size() == 0 || !cachedUpToDate) {
            final List<Object> mixed = new ArrayList<>();

            mixedItems.clear();
            for (SectionModel sectionModel : sectionNews.keySet()) {
                if (sectionNews.get(sectionModel) != null) {
                    // A section whose rid is 1 gets no header row, so its news appear without a
                    // section name above them.
                    if (sectionModel.getRid() != 1)
                        mixed.add(sectionModel.getSec_name());
                    mixed.addAll(sectionNews.get(sectionModel));
                }
            }
            // mixedItems is cleared and refilled in place rather than replaced, so an adapter
            // already holding this instance sees the new rows.
            mixedItems.addAll(mixed);
        }


        return mixedItems;
    }
}
