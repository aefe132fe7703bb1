/*
 * Shows the favorite categories in a CategoryAdapter built from this fragment, with a placeholder
 * whose button opens FavoriteManagerFragment so favorites can be picked. The list becomes visible
 * only when the adapter reports items at view creation. A swipe refresh replaces the adapter with
 * a fresh one.
 */
package com.garmeria.irib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.irib.R;
import com.garmeria.irib.adapter.CategoryAdapter;
import com.garmeria.irib.util.AppSettings;
import com.garmeria.view.Placeholder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavoriteViewFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener {

	private RecyclerView recyclerView;
	private Placeholder placeholder;
	private List favorites;

	public FavoriteViewFragment() {
		// Required empty public constructor
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favorite_view, container, false);

		setSwipeRefreshLayout((SwipeRefreshLayout) rootView.findViewById(R.id.swipe_category));
		recyclerView = rootView.findViewById(R.id.category_list);
		placeholder = rootView.findViewById(R.id.favorite_placeholder);
		favorites = getFavorites();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		recyclerView.setAdapter(new CategoryAdapter(this));

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setAutoMeasureEnabled(true);

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		// With no items, the list and the placeholder keep the visibility set in the layout.
		if (recyclerView.getAdapter().getItemCount() != 0) {
			recyclerView.setVisibility(View.VISIBLE);
			placeholder.setVisibility(View.GONE);
		}

		placeholder.setOnRetryClickListener(new Placeholder.OnRetryClickListener() {
			@Override
			public void onClick(View view) {
				getMainActivity().showFragment(new FavoriteManagerFragment(), getResources().getString(R.string.nav_favorite), true);
			}
		});

		getSwipeRefreshLayout().setOnRefreshListener(this);
	}


	/**
	 * Copies every value stored in the favorite preferences into a list, dropping the keys, in the
	 * order of the map's iterator. Each value is removed from that map as it is copied.
	 */
	public List getFavorites() {
		Map<String, ?> favoritesJson = AppSettings.getPreferences(getContext(), "favorite", Context.MODE_PRIVATE).getAll();
		Iterator iterator = favoritesJson.values().iterator();
		List favorites = new ArrayList<>();

		while (iterator.hasNext()) {
			favorites.add(iterator.next());
			iterator.remove();
		}

		return favorites;
	}

	@Override
	public void loadData() {

	}

	/**
	 * A refresh builds a new adapter from this fragment instead of loading over the network.
	 */
	@Override
	public void onRefresh() {
		recyclerView.setAdapter(new CategoryAdapter(this));
	}

	@Override
	public void fetchPage(int page) {

	}
}
