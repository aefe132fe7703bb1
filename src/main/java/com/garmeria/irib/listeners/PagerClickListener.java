/*
 * Moves a ViewPager one page per click: direction 0 goes to the next page and 1 to the previous
 * one. Clicks at the matching end, or with any other direction value, do nothing.
 */
package com.garmeria.irib.listeners;

import android.support.v4.view.ViewPager;
import android.view.View;

public class PagerClickListener implements View.OnClickListener {

    private final ViewPager pager;
    private final int direction;

    public PagerClickListener(ViewPager pager, int direction) {
        this.pager = pager;
        this.direction = direction;
    }


    @Override
    public void onClick(View v) {
        int currentPage = pager.getCurrentItem();
        if (direction == 0 && currentPage != (pager.getAdapter().getCount() - 1)) {
            pager.setCurrentItem(currentPage + 1);
        } else if (direction == 1 && currentPage != 0) {
            pager.setCurrentItem(currentPage - 1);
        }
    }
}
