/*
 * Shows every service with its categories in the current language as one flat list handed to
 * FavoriteAdapter. loadFavorites reads the services from the local store ordered by ORDER_NO and
 * queries the categories of each.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.irib.R;
import com.garmeria.irib.adapter.FavoriteAdapter;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.ServiceModel;

import java.util.ArrayList;
import java.util.List;

public class FavoriteManagerFragment extends BaseMainFragment {
	private RecyclerView favoriteList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favorite_manager, container, false);

		favoriteList = rootView.findViewById(R.id.favorite_list);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		favoriteList.setAdapter(new FavoriteAdapter(this, loadFavorites()));

		favoriteList.setLayoutManager(new LinearLayoutManager(getContext()));
		favoriteList.addItemDecoration(new com.jalvenex.recycler.DividerDecoration.Builder(getContext()).build());
	}

	/**
	 * Returns a raw list that mixes ServiceModel headers and CategoryModel rows, and skips
	 * services without categories. Services A with two categories, B with none and C with one give
	 * A, A1, A2, C, C1.
	 */
	private List loadFavorites() {
		List listItems = new ArrayList<>();

		List servicesList = BaseModel.newListAll(ServiceModel.class, "ORDER_NO");

		for (Object item : servicesList) {
			ServiceModel service = (ServiceModel) item;
			List categories = BaseModel.find(CategoryModel.class, "SERVICEID = ? AND LANG=?", String.valueOf(service.getRid()), Language.code);
			if (categories.size() == 0) {
				continue;
			}

			listItems.add(service);
			listItems.addAll(categories);
		}

		return listItems;
	}
}
