/*
 * Pages through a list of news items in a right-to-left ViewPager, starting at a given index.
 * newInstance stores the list and index in the arguments, and bindViews reads them back while
 * binding the views. onViewCreated then wires the pager adapter, the two arrow click listeners and
 * a PageIndicatorListener that gets the title view, the list size and both arrows. bindViews runs
 * in onCreateView, so newsList and pager are set before onViewCreated uses them.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.adapter.NewsPagerAdapter;
import com.garmeria.irib.listeners.PageIndicatorListener;
import com.garmeria.irib.listeners.PagerClickListener;
import com.garmeria.irib.model.NewsModel;

import java.io.Serializable;
import java.util.List;

import klogi.com.RtlViewPager;

public class NewsPagerFragment extends BaseMainFragment {

    private RtlViewPager pager;
    private TextView titleView;
    private ImageView rightArrow;
    private ImageView leftArrow;
    private List<NewsModel> newsList;
    private int startPosition;
    private NewsModel currentNews;
    /**
     * Holds the right arrow then the left arrow; PageIndicatorListener receives them in this
     * order.
     */
    private ImageView[] arrows;


    public static NewsPagerFragment newInstance(List<NewsModel> news,int position) {
        Bundle args = new Bundle();
        NewsPagerFragment fragment = new NewsPagerFragment();
        args.putInt("position",position);
        // The cast throws ClassCastException when the caller's list type does not implement
        // Serializable.
        args.putSerializable("list", (Serializable) news);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_detail, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pager.setAdapter(new NewsPagerAdapter(getChildFragmentManager(), newsList));
        // Must follow setAdapter, because the pager has no pages to move to before an adapter is
        // set.
        pager.setCurrentItem(startPosition);
        rightArrow.setOnClickListener(new PagerClickListener(pager, 1));
        leftArrow.setOnClickListener(new PagerClickListener(pager, 0));
        pager.addOnPageChangeListener(new PageIndicatorListener(titleView,newsList.size(),arrows));

    }

    private void bindViews(View view) {
        pager = view.findViewById(R.id.detail_pager_layout);
        titleView = view.findViewById(R.id.indicator_title);
        rightArrow = view.findViewById(R.id.right_arrow);
        leftArrow = view.findViewById(R.id.left_arrow);
        arrows = new ImageView[]{rightArrow, leftArrow};
        // Needs the arguments from newInstance; without them getArguments() returns null and this
        // line throws.
        newsList= (List<NewsModel>) getArguments().getSerializable("list");
        startPosition=getArguments().getInt("position");
        // startPosition must lie in [0, size) of the list, or get throws
        // IndexOutOfBoundsException.
        currentNews=newsList.get(startPosition);
    }
}
