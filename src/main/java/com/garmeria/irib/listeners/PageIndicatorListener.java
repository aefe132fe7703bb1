/*
 * Keeps a page counter and two arrow images in step with a ViewPager. All updates happen in
 * onPageScrolled, which the pager calls repeatedly while scrolling.
 */
package com.garmeria.irib.listeners;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.irib.R;

import java.util.Locale;

public class PageIndicatorListener implements ViewPager.OnPageChangeListener {

    private final TextView counter;
    private final int pageCount;
    private final ImageView startArrow;
    private final ImageView endArrow;

    /**
     * arrows needs at least two entries: index 0 is the start arrow, index 1 the end arrow.
     */
    public PageIndicatorListener(TextView counter, int pageCount, ImageView[] arrows) {
        this.counter = counter;
        this.pageCount = pageCount;
        startArrow = arrows[0];
        endArrow = arrows[1];
    }

    @Override public void onPageScrollStateChanged(int state) { }
    @Override public void onPageSelected(int position) { }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        counter.setText(String.format(Locale.getDefault(), "%d / %d", position + 1, pageCount));
        startArrow.setImageResource(R.drawable.ic_right_arrow_on);
        endArrow.setImageResource(R.drawable.ic_left_arrow_on);
        // Both arrows are reset to their on images first, then each end is switched off. With
        // pageCount 5 at position 0 the counter reads 1 / 5 and only the start arrow is off; with
        // a single page both are off.
        if ((position + 1) == 1) {
            startArrow.setImageResource(R.drawable.ic_right_arrow_off);
        }
        if ((position + 1) == pageCount) {
            endArrow.setImageResource(R.drawable.ic_left_arrow_off);
        }
    }
}
