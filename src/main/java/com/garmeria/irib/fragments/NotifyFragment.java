/*
 * Shows stored notifications through the list handling of BaseListFragment, without paging. Every
 * notification row matching NOTIFY = 0 is marked seen when the fragment is created. loadData and
 * fetchPage both rebuild the list from NotifyModel.getAllNotify.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.view.View;

import com.garmeria.irib.adapter.NotifyAdapter;
import com.garmeria.irib.adapter.PagedNewsAdapter;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.NotifyModel;

import java.util.List;

public class NotifyFragment extends BaseListFragment {
	private List<NotifyModel> notifyList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		notifyList = BaseModel.find(NotifyModel.class, "NOTIFY = ?", "0");

		for (NotifyModel notify : notifyList) {
			notify.setSeen(true);
			notify.save();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Notifications come all at once, so loading more on scroll is turned off.
		loadMoreListener.setEnabled(false);
	}

	@Override
	public void loadData() {
		loadNotifications();
	}

	public void loadNotifications() {
		// The raw news list lets NotifyModel items sit in it. Each item stays a NotifyModel,
		// and onItemClick relies on that when it casts back.
		newsList = NotifyModel.getAllNotify();

		if (!newsList.isEmpty()) {
			adapter = new NotifyAdapter(newsList, new PagedNewsAdapter.NewsActionListener() {
				@Override
				public void onItemClick(View view, int position) {
					getMainActivity().showFragment(NewsPagerFragment.newInstance(newsList, position), "خبر", true);
					NotifyModel notify = (NotifyModel) newsList.get(position);
					// Opening a notification also marks that one as seen.
					notify.setSeen(true);
					notify.save();
				}

				@Override
				public void onReloadClick(View view, int position) {
				}
			});

			newsRecyclerView.setAdapter(adapter);

			showList();

			finishLoading();

		} else if (isAdded()) {
			showEmptyPlaceholder();
		}
	}

	@Override
	public void fetchPage(int page) {
		// The page number is ignored: the spinners stop and the list is rebuilt from the local
		// store.
		swipeRefreshLayout.setRefreshing(false);
		progressBar.hide();
		loadNotifications();
	}
}
