/*
 * Shows one tab per stored ServiceModel, read in ascending ORDER_NO order, in a swipeable pager
 * with a tab strip. onCreate reads the list once, onCreateView picks the tab widget, and
 * onViewCreated wires the pager to it. Each of these steps branches on the same API level test.
 * Above API 18 a SmartTabLayout drives an RtlViewPager; at API 18 and below a TabLayout drives a
 * plain ViewPager over the reversed list.
 */
package com.garmeria.irib.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.irib.R;
import com.garmeria.irib.adapter.ServicePagerAdapter;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.ServiceModel;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.Collections;
import java.util.List;

import klogi.com.RtlViewPager;

public class HomeFragment extends BaseMainFragment {

    private List<ServiceModel> services;
    private TabLayout tabLayout;
    private SmartTabLayout smartTabLayout;


    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        services = BaseModel.newListAll(ServiceModel.class, "ORDER_NO ASC");
        // At API 18 and below the list is reversed, and onViewCreated then opens the last page.
        // With orders 1, 2, 3 the list becomes 3, 2, 1, and the start page, index 2, holds order
        // 1.
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 >= Build.VERSION.SDK_INT)
            Collections.reverse(services);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Only one of the two tab fields is set. The view under R.id.tabs must be of the type this
        // branch expects, and onViewCreated reads the matching field.
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT)
            smartTabLayout = rootView.findViewById(R.id.tabs);
        else
            tabLayout = rootView.findViewById(R.id.tabs);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewPager viewPager;
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
            viewPager = (RtlViewPager) view.findViewById(R.id.view_pager);
            viewPager.setAdapter(
                    new ServicePagerAdapter(getMainActivity().fragmentManager, services)
            );
            smartTabLayout.setViewPager(viewPager);
        } else {
            viewPager = view.findViewById(R.id.view_pager);
            viewPager.setAdapter(
                    new ServicePagerAdapter(getMainActivity().fragmentManager, services)
            );
            tabLayout.setupWithViewPager(viewPager);
            int lastPage = viewPager.getAdapter().getCount() - 1;
            viewPager.setCurrentItem(lastPage);
        }
    }


}
