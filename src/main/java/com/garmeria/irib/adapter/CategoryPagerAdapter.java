/*
 * Builds a category pager whose first page is the service's main news and whose remaining pages
 * are one per category. Page 0 uses the service id of the first category. Page n shows category
 * n-1, so the count and the titles are shifted by one.
 */
package com.garmeria.irib.adapter;

import android.os.Parcelable;

import com.garmeria.irib.fragments.NewsListFragment;
import com.garmeria.irib.fragments.ServiceNewsFragment;
import com.garmeria.irib.model.CategoryModel;

import java.util.List;

/**
 * Category pager adapter.
 */
public class CategoryPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

    /**
     * Categories list.
     */
    private final List<CategoryModel> categories;

    /**
     * Adapter instantiator.
     *
     * @param fragmentManager Activity's fragment manager
     * @param categories Categories list
     */
    public CategoryPagerAdapter(android.support.v4.app.FragmentManager fragmentManager, List<CategoryModel> categories) {
        super(fragmentManager);
        this.categories = categories;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        // The service id comes from categories.get(0), so the list must hold at least one category
        // before page 0 is built.
        if (position == 0) return ServiceNewsFragment.newInstance(categories.get(0).getService_id(), true);
        // Positions are shifted by one; for example, page 3 shows the category at index 2.
        return NewsListFragment.newInstance(categories.get(position - 1).getRid());
    }

    @Override
    public int getCount() {
        // The extra page is the main page at position 0.
        return categories.size() + 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Page 0 has a fixed title; every other title comes from the category behind that page.
        if (position == 0) return "اصلی";
        return categories.get(position - 1).getTitle();
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

}
