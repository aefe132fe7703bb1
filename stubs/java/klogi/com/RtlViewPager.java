/*
 * Stand-in for the RtlViewPager library view (klogi.com.RtlViewPager), which is not served from
 * any Maven repository: a support-library ViewPager that, in a right-to-left layout (the direction
 * its context's configuration gives when the adapter is set), shows the adapter's pages in reverse,
 * so page 0 is at the right and the next page comes from the left. Left to right it is a plain
 * ViewPager. Callers keep the adapter's own positions: getAdapter, setCurrentItem, getCurrentItem
 * and the positions and offsets each OnPageChangeListener receives.
 */
package klogi.com;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class RtlViewPager extends ViewPager {

    private final Map<OnPageChangeListener, OnPageChangeListener> listeners = new HashMap<>();
    private PagerAdapter adapter;
    private boolean reversed;

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        reversed = adapter != null
                && getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        super.setAdapter(reversed ? new ReversedAdapter(adapter) : adapter);
        if (reversed) {
            setCurrentItem(0, false);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return adapter;
    }

    /** A position of the adapter's for one of the pager's own, and back. */
    private int flip(int position) {
        return reversed ? adapter.getCount() - 1 - position : position;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(flip(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(flip(item), smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        return flip(super.getCurrentItem());
    }

    @Override
    public void addOnPageChangeListener(final OnPageChangeListener listener) {
        OnPageChangeListener flipped = new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (!reversed || offset == 0) {
                    listener.onPageScrolled(flip(position), offset, offsetPixels);
                } else {
                    int pageWidth = getWidth() - getPaddingLeft() - getPaddingRight() + getPageMargin();
                    listener.onPageScrolled(flip(position) - 1, 1 - offset, pageWidth - offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(flip(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
        listeners.put(listener, flipped);
        super.addOnPageChangeListener(flipped);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener flipped = listeners.remove(listener);
        if (flipped != null) {
            super.removeOnPageChangeListener(flipped);
        }
    }

    /** The caller's adapter with its pages in reverse order. */
    private static class ReversedAdapter extends PagerAdapter {

        private final PagerAdapter pages;

        ReversedAdapter(PagerAdapter pages) {
            this.pages = pages;
        }

        private int flip(int position) {
            return pages.getCount() - 1 - position;
        }

        @Override
        public int getCount() {
            return pages.getCount();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            pages.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return pages.instantiateItem(container, flip(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pages.destroyItem(container, flip(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            pages.setPrimaryItem(container, flip(position), object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            pages.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return pages.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            int position = pages.getItemPosition(object);
            return position >= 0 ? flip(position) : position;
        }

        @Override
        public Parcelable saveState() {
            return pages.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            pages.restoreState(state, loader);
        }
    }
}
