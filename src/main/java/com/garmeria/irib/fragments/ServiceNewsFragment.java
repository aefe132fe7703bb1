/*
 * Shows the news of one service in three tabs, each fed by its own Retrofit request, callback,
 * page counter and ItemList. onCreate reads the service id and the category flag and fills a fixed
 * map from service ids to section ids. onCreateView either inflates a new layout or, when
 * bundleCache already holds an entry under this fragment's key, returns the view of the fragment
 * stored there. onViewCreated builds the tabs and stores this fragment under that key, and
 * onDestroyView removes it. Callbacks check currentTab: data for a tab that is not shown is only
 * stored, and it is displayed when that tab is selected. Load-more footers raise the page
 * counters, and a failed page lowers its counter again.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.R;
import com.garmeria.irib.adapter.NewsListAdapter;
import com.garmeria.irib.adapter.NewsPagedAdapter;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Three tabs in this order: most visited (0), latest (1) and a mixed list of sections with their
 * news (2). Serializable so the instance can be put into a Bundle in bundleCache.
 */
public class ServiceNewsFragment extends BaseMainFragment implements TabLayout.OnTabSelectedListener,
        SwipeRefreshLayout.OnRefreshListener, Placeholder.OnRetryClickListener, Serializable {

    /**
     * Combined with serviceId into the bundleCache key, e.g. "service 4", or "categorySer4" inside
     * a category.
     */
    public String cacheKeyPrefix = "service "; // used for cache key of mainActivity.bundleCache
    protected RecyclerView newsList;
    protected SwipeRefreshLayout swipeRefresh;
    protected Placeholder placeholder;
    protected ContentLoadingProgressBar progressBar;
    protected NewsListAdapter adapter;
    /**
     * Stays 1 when the argument is missing or 0; it is cast to int for the API calls and the map
     * lookups.
     */
    private long serviceId = 1;
    /**
     * Built once by getSections; loadSectionNews reads it without a null check, so getSections
     * must run first, as onCreateView does.
     */
    private List<SectionModel> sections;
    /**
     * Fixed pairs of section ids per service id; a service id without an entry gets its sections
     * from ListByServiceIdBySubtype.
     */
    private SparseArray<int[]> sectionIdsByService;
    private TabLayout tabLayout;
    /**
     * Index into tabTitles, 0 to 2; each callback compares it with its own tab before touching the
     * RecyclerView.
     */
    private int currentTab;
    private final String tabTitles[] = {"پربازدیدها", "آخرین اخبار", "ویژه ها"};
    /**
     * Keys follow the getSections order, because LinkedHashMap keeps insertion order. A null value
     * means no response yet for that section. The callback looks keys up with a separately loaded
     * SectionModel, so a hit depends on SectionModel's equals and hashCode.
     */
    private LinkedHashMap<SectionModel, List<NewsModel>> sectionNews;
    /**
     * Holds section-name Strings and NewsModel items in one list; in tab 2 a click index points
     * into this list, headers included.
     */
    protected final ItemList<Object> mixedList = new ItemList<>();
    /**
     * Page counters start at 1 and are raised only by the reload listeners; a page that fails
     * lowers its counter again.
     */
    protected int page = 1;
    protected int latestPage = 1;
    protected int mostVisitedPage = 1;
    /**
     * The same section news without headers, flattened in section order, so a news item's index
     * here is its page in NewsPagerFragment.
     */
    private final ItemList<NewsModel> allNews = new ItemList<>();
    private final ItemList<NewsModel> latestNews = new ItemList<>();
    private final ItemList<NewsModel> mostVisitedNews = new ItemList<>();
    /**
     * The footer view clicked last; it stays null until a first footer click, so first-page
     * responses leave every footer alone.
     */
    private View reloadView;
    private boolean insideCategory = false;

    public static ServiceNewsFragment newInstance(long serviceId) {

        // Outside a category the cache key is "service " plus the id.
        return newInstance(serviceId, false);
    }

    public static ServiceNewsFragment newInstance(long serviceId, boolean insideCategory) {


        Bundle args = new Bundle();
        args.putLong("SERVICEID", serviceId);
        args.putBoolean("insidecategory", insideCategory);
        ServiceNewsFragment fragment = new ServiceNewsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called when a footer is clicked: the spinner replaces the footer text while the next page
     * loads.
     */
    private static void hideReloadFooter(View view) {
        ContentLoadingProgressBar progressBar = view.findViewById(R.id.news_list_reload_progress);
        TextView placeholder = view.findViewById(R.id.news_list_reload_placeholder);
        progressBar.show();
        placeholder.setVisibility(View.GONE);
    }

    /**
     * Puts the footer text back and hides the spinner once a page has arrived or failed.
     */
    private static void showReloadFooter(View view) {
        ContentLoadingProgressBar progressBar = view.findViewById(R.id.news_list_reload_progress);
        TextView placeholder = view.findViewById(R.id.news_list_reload_placeholder);
        progressBar.hide();
        placeholder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            long id = getArguments().getLong("SERVICEID");
            // getLong returns 0 for a missing key, so 0 is treated as "no id given".
            if (id != 0) {
                serviceId = id;
            }
            insideCategory = getArguments().getBoolean("insidecategory", false);
        }
        // Keyed by int; serviceId is narrowed with (int) at every lookup.
        sectionIdsByService = new SparseArray<>();
        sectionIdsByService.put(4, new int[]{56, 57});
        sectionIdsByService.put(2, new int[]{46, 48});
        sectionIdsByService.put(3, new int[]{51, 53});
        sectionIdsByService.put(51, new int[]{429, 430});
        sectionIdsByService.put(52, new int[]{436, 437});
        sectionIdsByService.put(53, new int[]{443, 444});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the cache lookup. For serviceId 4 the key becomes "categorySer4" instead
        // of "service 4", so both uses of one service keep separate entries.
        if (insideCategory)
            cacheKeyPrefix = "categorySer";
        Bundle cacheBundle = getMainActivity().bundleCache.get(cacheKeyPrefix + serviceId);
        if (cacheBundle == null) {
            View view = inflater.inflate(R.layout.fragment_service_list, container, false);
            progressBar = view.findViewById(R.id.news_list_progress);
            swipeRefresh = view.findViewById(R.id.swipe);
            newsList = view.findViewById(R.id.news_list);
            placeholder = view.findViewById(R.id.news_list_placeholder);
            tabLayout = view.findViewById(R.id.tabs);
            // Every section gets its key now with a null value, so headers keep the getSections
            // order whatever order the responses arrive in.
            sectionNews = new LinkedHashMap<>();
            for (int i = 0; i < getSections().size(); i++) {

                SectionModel sectionModel = getSections().get(i);
                if (sectionModel != null)
                    sectionNews.put(sectionModel, null);
            }
            return view;
        }
        // With a cache entry, nothing is inflated and the view of the stored fragment is returned;
        // onViewCreated finds the same entry and skips its setup.
        Fragment f = ((Fragment) cacheBundle.getSerializable("fragment"));
        assert f != null;
        return f.getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        Bundle cacheBundle = getMainActivity().bundleCache.get(cacheKeyPrefix + serviceId);
        if (cacheBundle == null) {
            newsList.setAdapter(adapter);
            newsList.addItemDecoration(
                    new com.jalvenex.recycler.DividerDecoration.Builder(getContext())
                            .build());
            newsList.setItemAnimator(new recyclerview.animators.list.item.ListItemAnimator());
            swipeRefresh.setOnRefreshListener(this);
            for (String title : tabTitles) {
                TabLayout.Tab tab = tabLayout.newTab()
                        .setCustomView(R.layout.tab_new)
                        .setText(title);
                tabLayout.addTab(tab);
            }
            // The listener is added before select(), so selecting tab 2 runs onTabSelected, which
            // starts the first load of the sections.
            currentTab = 2;
            tabLayout.addOnTabSelectedListener(this);
            tabLayout.getTabAt(currentTab).select();

            showLoading();
            placeholder.setOnRetryClickListener(this);
            // Stored after setup so a later onCreateView with the same key reuses this instance;
            // putting the fragment into a Bundle needs it to be Serializable.
            Bundle bundle = new Bundle();
            bundle.putSerializable("fragment",this);
            getMainActivity().bundleCache.put(cacheKeyPrefix + serviceId,bundle);
        }
    }

    @Override
    public void onRefresh() {
        // With no adapter, each callback's adapter checks fail and it builds a fresh adapter from
        // the first page.
        newsList.setAdapter(null);
        switch (currentTab) {
            case 0:
                // Counter and stored list are reset so page 1 replaces the old items instead of
                // being appended.
                mostVisitedPage = 1;
                mostVisitedNews.clear();
                loadMostVisited();
                break;
            case 1:
                latestPage = 1;
                latestNews.clear();
                newsList.setAdapter(null);
                loadLatest();
                break;
            case 2:
                mixedList.clear();
                getAllNewsList().clear();
                // The sections' pages count as not arrived, so the new responses replace them.
                for (SectionModel sectionModel : sectionNews.keySet())
                    sectionNews.put(sectionModel, null);
                // Page 1 is requested again for every section, as on the first load.
                page = 1;
                loadSectionNews(false);
                break;
        }
    }

    private void loadMostVisited() {
        // "visited" selects the most-visited order and "latest" the newest; the page counter picks
        // the page.
        ApiClient.createApi().getMostByServiceID(Language.code, "json", "visited", (int) serviceId, mostVisitedPage)
                .enqueue(mostVisitedCallback);
    }

    private void loadLatest() {
        ApiClient.createApi().getMostByServiceID(Language.code, "json", "latest", (int) serviceId, latestPage)
                .enqueue(latestCallback);
    }

    /**
     * Shared by every section request in flight. The callback reads it when a response arrives, so
     * it reflects the last loadSectionNews call, not the call that sent that request.
     */
    private boolean loadingMore = false;

    private void loadSectionNews(boolean loadMore) {
        this.loadingMore = loadMore;
        if (!loadingMore)
            for (int i = 0; i < sections.size(); i++) {
                int sectionId = sections.get(i).getRid();
                ApiClient.createApi()
                        .getSectionAllNewsByOrder(Language.code, "json", sectionId, page)
                        .enqueue(sectionNewsCallback);
            }
        else {
            // Loading more asks only the last section for its next page; for example, sections
            // [56, 57] with page 2 request section 57, page 2.
            int sectionId = sections.get(sections.size() - 1).getRid();
            ApiClient.createApi()
                    .getSectionAllNewsByOrder(Language.code, "json", sectionId, page)
                    .enqueue(sectionNewsCallback);

        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The positions match tabTitles because the tabs were added in that order.
        currentTab = tab.getPosition();
        showLoading();
        switch (currentTab) {
            case 0:
                // A stored list is shown again from a copy; the second adapter argument is 1 for
                // most visited and 0 for latest, and the callbacks use these values to recognise
                // the adapter.
                if (mostVisitedNews.needsLoading()) {
                    loadMostVisited();
                } else {
                    newsList.setAdapter(new NewsPagedAdapter(new ArrayList<>(mostVisitedNews), 1, newsItemListener));
                    showContent();
                }
                break;
            case 1:
                if (latestNews.needsLoading()) {
                    loadLatest();
                } else {
                    newsList.setAdapter(new NewsPagedAdapter(new ArrayList<>(latestNews), 0, newsItemListener));
                    showContent();
                }
                break;
            case 2:
                if (mixedList.needsLoading()) {
                    loadSectionNews(false);
                } else {
                    newsList.setAdapter(new NewsListAdapter(mixedList, sectionItemListener));
                    showContent();
                }
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) { /*empty impl*/ }

    @Override
    public void onTabReselected(TabLayout.Tab tab) { /*empty impl*/ }

    /**
     * Counts the sections that have answered; the section failure callback shows the error
     * placeholder only while this is 0.
     */
    private int countLoadedSections() {
        int count = 0;
        for (List<NewsModel> item : sectionNews.values()) {
            // For example, two sections where only one has answered give 1.
            count += item == null ? 0 : 1;
        }
        return count;
    }

    /**
     * showContent, showLoading and showError each show exactly one of the progress bar, the list
     * and the placeholder, and stop the swipe indicator.
     */
    private void showContent() {
        progressBar.setVisibility(View.GONE);
        newsList.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
        placeholder.setVisibility(View.GONE);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        newsList.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        placeholder.setVisibility(View.GONE);
    }

    private void showError() {
        progressBar.setVisibility(View.GONE);
        newsList.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        placeholder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Removing the entry makes the next onCreateView for this key inflate a new layout.
        getMainActivity().bundleCache.remove(cacheKeyPrefix + serviceId);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        /*empty impl in here*/
    }

    /**
     * Rebuilds only when empty or when the summed section sizes differ. For example, sections of
     * 10 and 8 with 18 stored reuse the list; after a page of 10 more, 28 ≠ 18, so it is rebuilt.
     */
    private List<NewsModel> getAllNewsList() {
        boolean equal = false;
        if (allNews.size() != 0) {
            int count = 0;
            for (List<NewsModel> item : sectionNews.values()) {
                count += item == null ? 0 : item.size();
            }
            equal = (allNews.size() == count);
        }
        if (allNews.size() == 0 || !equal) {
            allNews.clear();
            List<NewsModel> items = new ArrayList<>();
            for (SectionModel sectionModel : sectionNews.keySet()) {
                if (sectionNews.get(sectionModel) != null)
                    items.addAll(sectionNews.get(sectionModel));
            }
            allNews.addAll(items);
        }
        return allNews;
    }

    private final Callback<List<NewsModel>> sectionNewsCallback=new Callback<List<NewsModel>>() {
        @Override
        public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
            // An error status has no body; it is handled as a failed request.
            if (!response.isSuccessful()) {
                onFailure(call, new HttpException(response));
                return;
            }
            // Created here in case onCreateView did not create it.
            if (sectionNews == null)
                sectionNews = new LinkedHashMap<>();
            // The section id is read from the second-to-last encoded path segment; for example,
            // segments ending "57", "2" give 57. parseInt throws if that segment is not a number.
            List<String> segments = call.request().url().encodedPathSegments();
            int id = Integer.parseInt(segments.get(segments.size() - 2));
            SectionModel sectionModel = BaseModel.newFindById(SectionModel.class, id);
            // A section's first response becomes its list, and a load-more response is appended; a
            // repeated first-page response keeps the stored list, which is why onRefresh resets
            // every value to null.
            List<NewsModel> items = sectionNews.get(sectionModel);
            if (items == null)
                items = response.body();
            else if (loadingMore)
                items.addAll(response.body());
            sectionNews.put(sectionModel, items);
            // The list shows another tab now; the mixed list is built when tab 2 is selected again.
            if (currentTab != 2)
                return;
            // The adapter is reused only when it is a non-empty NewsListAdapter; otherwise a new
            // one is built with the load-more listener.
            final RecyclerView.Adapter adapter = newsList.getAdapter();
            if (adapter != null && adapter.getItemCount() != 0 && adapter instanceof NewsListAdapter) {
                NewsListAdapter expanding = (NewsListAdapter) newsList.getAdapter();
                // A next page belongs at the end, after the last section, so it is appended; a
                // first page may belong between other sections, so the whole mixed list is
                // rebuilt.
                if (loadingMore)
                    expanding.appendNews(response.body());
                else
                    expanding.setItems(getMixedList());
                // An empty page means there are no more pages, so the footer is hidden; otherwise
                // its text comes back.
                if (response.body().size() == 0 && reloadView != null) {
                    reloadView.setVisibility(View.GONE);
                } else if (reloadView != null)
                    showReloadFooter(reloadView);
                showContent();
            } else {
                newsList.setAdapter(new NewsListAdapter(getMixedList(), sectionItemListener, loadMoreListener));
                showContent();
            }
        }

        @Override
        public void onFailure(Call<List<NewsModel>> call, Throwable t) {
            t.printStackTrace();
            // A next page that failed gives the footer back and is asked for again.
            if (loadingMore && reloadView != null) {
                page--;
                showReloadFooter(reloadView);
            }
            if (countLoadedSections() == 0 && currentTab == 2) showError();
        }
    };

    /**
     * Counts on one header less than there are sections: sections of 10 and 8 with one header
     * skipped expect 19 entries. Subtypes "" and "1" get a header only when the service is in the
     * map and the section is not the first id of its pair; any other subtype always gets one.
     * Sections without a response add nothing.
     */
    public List<Object> getMixedList() {
        boolean equal = false;
        if (mixedList.size() != 0) {
            int count = 0;
            for (List<NewsModel> item : sectionNews.values()) {
                count += item == null ? 0 : item.size();
            }
            equal = mixedList.size() == (count + sectionNews.keySet().size() - 1);
        }
        if (mixedList.size() == 0 || !equal) {
            mixedList.clear();
            List<Object> items = new ArrayList<>();
            for (SectionModel sectionModel : sectionNews.keySet()) {
                if (sectionNews.get(sectionModel) != null) {
                    if (sectionModel.getSec_subtype().equals("")||sectionModel.getSec_subtype().equals("1")) {
                        if (sectionIdsByService.get((int) serviceId) != null && sectionIdsByService.get((int) serviceId)[0] != sectionModel.getRid())
                            items.add(sectionModel.getSec_name());
                    }
                    else
                        items.add(sectionModel.getSec_name());
                    items.addAll(sectionNews.get(sectionModel));
                }
            }
            mixedList.addAll(items);
        }
        return mixedList;
    }

    final Callback<List<NewsModel>> latestCallback = new Callback<List<NewsModel>>() {
        @Override
        public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
            if (!response.isSuccessful()) {
                onFailure(call, new HttpException(response));
                return;
            }
            // Unlike the section callback, a page for a hidden tab is still stored, so selecting
            // tab 1 later shows it without a request.
            if (currentTab != 1) {
                latestNews.addAll(response.body());
                return;
            }
            // Page size 0 marks the latest-news adapter, which then receives the new page
            // appended; anything else is replaced by a new adapter.
            if (newsList.getAdapter() instanceof NewsPagedAdapter && ((NewsPagedAdapter) newsList.getAdapter()).getPageSize() == 0) {
                ((NewsPagedAdapter) newsList.getAdapter()).addNews(response.body());
                showContent();
            } else {
                newsList.setAdapter(new NewsPagedAdapter(response.body(), 0, newsItemListener));
                showContent();
            }
            latestNews.addAll(response.body());
            // Fewer than 5 items is taken as the last page: 3 items hide the footer, 10 bring its
            // text back.
            if (response.body().size() < 5 && reloadView != null) {
                reloadView.setVisibility(View.GONE);
            } else if (reloadView != null)
                showReloadFooter(reloadView);
        }

        @Override
        public void onFailure(Call<List<NewsModel>> call, Throwable t) {
            t.printStackTrace();
            // A next page that failed gives the footer back and is asked for again; a first page
            // that failed shows the error placeholder on its tab.
            if (!latestNews.hasNoItems()) {
                latestPage--;
                if (reloadView != null) showReloadFooter(reloadView);
            } else if (currentTab == 1) showError();
        }
    };
    final Callback<List<NewsModel>> mostVisitedCallback = new Callback<List<NewsModel>>() {
        @Override
        public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
            if (!response.isSuccessful()) {
                onFailure(call, new HttpException(response));
                return;
            }
            // Same flow as latestCallback, with tab 0, page size 1 and mostVisitedNews.
            if (currentTab != 0) {
                mostVisitedNews.addAll(response.body());
                return;
            }
            if (newsList.getAdapter() != null && newsList.getAdapter() instanceof NewsPagedAdapter
                    && ((NewsPagedAdapter) newsList.getAdapter()).getPageSize() == 1) {
                ((NewsPagedAdapter) newsList.getAdapter()).addNews(response.body());
                showContent();
            } else {
                newsList.setAdapter(new NewsPagedAdapter(response.body(), 1, newsItemListener));
                showContent();
            }
            mostVisitedNews.addAll(response.body());
            if (response.body().size() < 5 && reloadView != null) {
                reloadView.setVisibility(View.GONE);
            } else if (reloadView != null)
                showReloadFooter(reloadView);
        }

        @Override
        public void onFailure(Call<List<NewsModel>> call, Throwable t) {
            t.printStackTrace();
            // Not the first page: lower the counter so the next footer click requests this page
            // again; a first page that failed shows the error on tab 0.
            if (!mostVisitedNews.hasNoItems()) {
                mostVisitedPage--;
                if (reloadView != null) showReloadFooter(reloadView);
            } else if (currentTab == 0) showError();
        }
    };
    private final NewsListAdapter.ReloadListener loadMoreListener = new NewsListAdapter.ReloadListener() {
        @Override
        public void onReloadClick(View view, int index) {
            // The footer is remembered so the section callback can restore or hide it; the page is
            // raised before the request and lowered again if it fails.
            hideReloadFooter(view);
            reloadView = view;
            page++;
            loadSectionNews(true);
        }
    };

    private final NewsListAdapter.NewsClickListener sectionItemListener = new NewsListAdapter.NewsClickListener() {


        // In tabs 0 and 1 the index is a position in the stored list. In tab 2 it points into
        // mixedList, headers included, so the item is looked up in allNews. For example, ["A", n1,
        // n2, "B", n3] with index 4 gives n3, at position 2 of [n1, n2, n3].
        @Override
        public void onItemClick(View view, int index) {
            int pos;
            NewsModel newsModel;
            switch (currentTab) {
                case 0:
                    getMainActivity().showFragment(NewsPagerFragment.newInstance(mostVisitedNews, index),
                            "خبر",true);
                    break;
                case 1:
                    getMainActivity().showFragment(NewsPagerFragment.newInstance(latestNews, index),
                            "خبر",true);
                    break;
                case 2:
                    newsModel = (NewsModel) mixedList.get(index);
                    pos = getAllNewsList().indexOf(newsModel);
                    getMainActivity().showFragment(NewsPagerFragment.newInstance(getAllNewsList(), pos),
                            "خبر",true);
                    break;
            }
        }

        @Override
        public void onHeaderClick(View view, int index) {

        }
    };
    private final NewsPagedAdapter.PagedNewsListener newsItemListener = new NewsPagedAdapter.PagedNewsListener() {
        @Override
        public void onItemClick(View view, int index) {
            // Paged lists use the same opening logic as the mixed list.
            sectionItemListener.onItemClick(view, index);
        }

        @Override
        public void onReloadClick(View view, int index) {
            hideReloadFooter(view);
            reloadView = view;
            // Tab 1 loads the next latest page; any other tab loads the next most-visited page.
            if (currentTab == 1) {
                latestPage++;
                loadLatest();
            } else {
                mostVisitedPage++;
                loadMostVisited();
            }
        }
    };


    /**
     * Built once and cached. A mapped service takes its pair of ids, skipping ids with no stored
     * SectionModel; any other service lists its sections from ListByServiceIdBySubtype. Needs
     * sectionIdsByService, so it must not run before onCreate.
     */
    public List<SectionModel> getSections() {
        if (sections == null) {
            sections = new ArrayList<>();
            if (sectionIdsByService.get((int) serviceId) != null) {
                int[] subIds = sectionIdsByService.get((int) serviceId);
                for (int sectionId : subIds) {
                    SectionModel sectionModel = SectionModel.newFindById(SectionModel.class, sectionId);
                    if (sectionModel != null) {
                        sections.add(sectionModel);
                    }
                }
            } else {
                List<SectionModel> items = SectionModel.ListByServiceIdBySubtype(serviceId);
                sections.addAll(items);
            }
        }
        return sections;
    }

}
