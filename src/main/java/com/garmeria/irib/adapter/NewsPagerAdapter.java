package com.garmeria.irib.adapter;

import android.os.Parcelable;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.q;

import com.garmeria.irib.fragments.NewsDetailFragment;
import com.garmeria.irib.model.NewsModel;

import java.util.List;

/**
 * Provides one detail page per news item, built from the item at that position. The page count
 * follows the list size.
 */
public class NewsPagerAdapter extends q {
    private final List<NewsModel> news;

    public NewsPagerAdapter(l fm, List<NewsModel> newsList) {
        super(fm);
        this.news = newsList;
    }

    @Override
    public g a(int position) {
        return NewsDetailFragment.newInstance(news.get(position));
    }

    @Override
    public int b() {
        return news.size();
    }

    @Override
    public Parcelable a() {
        return null;
    }
}
