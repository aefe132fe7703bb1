/*
 * Pages through a list of news items, creating a detail fragment for a position when the pager
 * asks for it; the page count follows the list's current size.
 */
package com.garmeria.irib.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garmeria.irib.fragments.NewsDetailFragment;
import com.garmeria.irib.model.NewsModel;

import java.util.List;

public class NewsPagerAdapter extends FragmentStatePagerAdapter {
    private final List<NewsModel> news;

    public NewsPagerAdapter(FragmentManager fm, List<NewsModel> newsList) {
        super(fm);
        this.news = newsList;
    }

    @Override
    public Fragment getItem(int position) {
        return NewsDetailFragment.newInstance(news.get(position));
    }

    @Override
    public int getCount() {
        return news.size();
    }

    /**
     * Returning null saves no page fragment states, so after a restore the pages are created again
     * through getItem.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
