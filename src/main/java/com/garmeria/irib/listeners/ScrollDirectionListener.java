/*
 * Turns RecyclerView scrolling into callbacks: onHide fires after more than 20 pixels of positive
 * dy while visible, and onShow after more than 20 of negative dy while hidden.
 */
package com.garmeria.irib.listeners;

import android.support.v7.widget.RecyclerView;

public abstract class ScrollDirectionListener extends RecyclerView.OnScrollListener {

    private boolean visible = true;
    private int scrollOffset = 0;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The threshold is checked before this call's dy is added. While visible, dy 15 then 10
        // gives an offset of 25, so onHide fires on the third call. Opposite-direction dy is
        // ignored, not subtracted.
        if (scrollOffset > 20 && visible) {
            onHide();
            visible = false;
            scrollOffset = 0;

        } else if (scrollOffset < -20 && !visible) {
            onShow();
            visible = true;
            scrollOffset = 0;
        }

        if ((visible && dy > 0) || (!visible && dy < 0)) {
            scrollOffset += dy;
        }
    }

    public abstract void onHide();

    public abstract void onShow();
}
