/*
 * Shows the categories of one service as swipeable tabs and opens on a chosen category.
 * onCreateView loads the service's categories in the current language and finds the index of the
 * chosen one. onViewCreated hands the list to a CategoryPagerAdapter and selects that tab. Devices
 * above API 18 use SmartTabLayout with an RtlViewPager; older ones use a TabLayout with a plain
 * ViewPager and a reversed list.
 */
package com.garmeria.irib.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.irib.R;
import com.garmeria.irib.adapter.CategoryPagerAdapter;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.CategoryModel;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.Collections;
import java.util.List;

import klogi.com.RtlViewPager;

public class HomeTabsFragment extends BaseMainFragment {

	private List<CategoryModel> categories;
	private TabLayout tabLayout;
	private SmartTabLayout smartTabs;
	private int selectedIndex;

	/**
	 * Both ids travel in the arguments. A category id of -1 skips the search, so the first
	 * category in list order opens.
	 */
	public static Fragment newInstance(long selectedService, long selectedCategory) {
		HomeTabsFragment fragment = new HomeTabsFragment();

		Bundle bundle = new Bundle();
		bundle.putLong("SelectedService", selectedService);
		bundle.putLong("SelectedCategory", selectedCategory);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_home, container, false);

		if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
			smartTabs = rootView.findViewById(R.id.tabs);
		} else {
			tabLayout = rootView.findViewById(R.id.tabs);
		}

		long rid = getArguments().getLong("SelectedCategory", 0);

		long sid = getArguments().getLong("SelectedService", 0);
		categories = BaseModel.find(CategoryModel.class, "SERVICEID = ? AND LANG=?", String.valueOf(sid), Language.code);

		for (CategoryModel category : categories) {
			// When nothing matches, selectedIndex stays 0. The index is taken before any reversal;
			// onViewCreated mirrors it for older devices.
			if (rid != -1 && category.getRid() == rid) {
				selectedIndex = categories.indexOf(category);
			}
		}

		// Older devices use a plain ViewPager, so the tab order is reversed for right-to-left
		if (Build.VERSION_CODES.JELLY_BEAN_MR2 >= Build.VERSION.SDK_INT) {
			Collections.reverse(categories);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
			RtlViewPager viewPager = view.findViewById(R.id.view_pager);
			// The pager uses the fragment manager held by MainActivity rather than this fragment's
			// child manager.
			viewPager.setAdapter(new CategoryPagerAdapter(getMainActivity().fragmentManager, categories));
			smartTabs.setViewPager(viewPager);
			viewPager.setCurrentItem(selectedIndex);
		} else {
			ViewPager viewPager = view.findViewById(R.id.view_pager);
			viewPager.setAdapter(new CategoryPagerAdapter(getMainActivity().fragmentManager, categories));
			tabLayout.setupWithViewPager(viewPager);
			// Mirrors the index taken before reversal: with 5 categories and the chosen one at
			// index 1, the reversed list holds it at 5 - 1 - 1 = 3.
			viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1 - selectedIndex);
		}
	}
}
