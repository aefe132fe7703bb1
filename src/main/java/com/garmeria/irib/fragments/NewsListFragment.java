/*
 * Lists the news of one category, loaded either from the API or from the local store in pages of
 * 20. BaseListFragment calls loadData, and this class picks the source and builds the adapter. The
 * fragment also keeps itself in MainActivity's bundleCache under "category <id>", so a later
 * instance for the same category returns the cached view. onDestroyView drops that entry.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.API.ApiConfig;
import com.garmeria.irib.API.callback.NewsPageCallback;
import com.garmeria.irib.R;
import com.garmeria.irib.adapter.PagedNewsAdapter;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.NewsModel;
import com.squareup.picasso.Picasso;

public class NewsListFragment extends BaseListFragment {
	private long categoryId;

	public static Fragment newInstance(long categoryId) {
		NewsListFragment newsListFragment = new NewsListFragment();
		Bundle parameters = new Bundle();
		parameters.putLong("CategoryId", categoryId);
		newsListFragment.setArguments(parameters);
		return newsListFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		categoryId = getArguments().getLong("CategoryId", 1);
		// Reuse the view of a fragment already cached for this category
		Bundle cacheBundle = getMainActivity().bundleCache.get("category " + categoryId);
		if (cacheBundle == null) {
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			NewsListFragment listFragment = (NewsListFragment) cacheBundle.getSerializable("fragment");
			assert listFragment != null;

			return listFragment.getView();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Bundle cacheBundle = getMainActivity().bundleCache.get("category " + categoryId);
		// Only an instance that built its own view runs the list setup and registers itself; an
		// instance reusing a cached view leaves the cache as it is.
		if (cacheBundle == null) {
			super.onViewCreated(view, savedInstanceState);

			Bundle cache = new Bundle();
			cache.putSerializable("fragment", this);
			getMainActivity().bundleCache.put("category " + categoryId, cache);
		}
	}

	@Override
	public void loadData() {
		// With networkState 1 the next page comes from the API, numbered by the current item
		// count; any other state reads the local store.
		if (ApiConfig.networkState == 1) {
			fetchPage(newsRecyclerView.getAdapter() != null ? newsRecyclerView.getAdapter().getItemCount() : 0);
		} else {
			loadNews();
		}
	}

	public void loadNews() {
		// The limit grows with the page, so page 3 reloads the newest 60 rows by RECORDID rather
		// than only the third block of 20.
		final int limit = currentPage * 20;

		int previousNewsCount = newsList != null && !newsList.isEmpty() ? newsList.size() : 0;
		newsList = BaseModel.find(NewsModel.class, "CATID = ? AND LANG=?", new String[]{String.valueOf(categoryId), Language.code}, null, "RECORDID DESC", String.valueOf(limit));

		if (!newsList.isEmpty()) {
			int scrollPosition = 0;
			if (newsRecyclerView.getAdapter() != null) {
				// The new adapter replaces the old one, so scrolling to the old last row keeps the
				// reader near where they stopped.
				scrollPosition = newsRecyclerView.getAdapter().getItemCount() - 1;
			}

			adapter = new PagedNewsAdapter(newsList, new PagedNewsAdapter.NewsActionListener() {
				@Override
				public void onItemClick(View view, int position) {
					getMainActivity().showFragment(NewsPagerFragment.newInstance(newsList, position), "خبر", true);
				}

				@Override
				public void onReloadClick(View view, int position) {
					view.findViewById(R.id.news_list_reload_placeholder).setVisibility(View.GONE);
					view.findViewById(R.id.news_list_reload_progress).setVisibility(View.VISIBLE);

					setCurrentPage(getCurrentPage() + 1);
					loadData();
				}
			});
			newsRecyclerView.setAdapter(adapter);
			newsRecyclerView.scrollToPosition(scrollPosition);

			// If a larger limit returns no more rows than before, the store has run out and the
			// adapter is marked complete.
			if (newsList.size() == previousNewsCount) {
				adapter.setCompleted(true);
			}

			showList();
		} else if (isAdded()) {
			showEmptyPlaceholder();
		}
	}

	@Override
	public void fetchPage(int page) {
		ApiClient.createApi()
			.getCategoryAllNews(Language.code, "json", categoryId, currentPage)
			.enqueue(new NewsPageCallback(this, page, 0L));
	}

	@Override
	public void onDestroyView() {
		Picasso.with(getContext()).pauseTag("IMAGELIST");
		getMainActivity().bundleCache.remove("category " + categoryId);
		super.onDestroyView();
	}
}
