/*
 * Stand-in for the RtlViewPager library view (klogi.com.RtlViewPager), which is not served from
 * any Maven repository. It keeps only what the app calls and hands the rest on to the support
 * library's ViewPager: in a right-to-left configuration the pages run from right to left, while
 * the app and its tab strips keep using plain positions (0 = first item).
 */
package klogi.com;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RtlViewPager extends ViewPager {

    /**
     * The adapter the app set; getAdapter returns it, not the reversing wrapper.
     */
    private PagerAdapter source;

    /**
     * True while the pages shown are the source's pages in reverse order.
     */
    private boolean reversed;

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isRtl() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(getResources().getConfiguration().locale)
                == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Maps a position between the app's order and the order on screen (the same map both ways).
     */
    private int flip(int position) {
        return reversed ? source.getCount() - 1 - position : position;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        source = adapter;
        reversed = adapter != null && isRtl();
        super.setAdapter(reversed ? new ReversingAdapter(adapter) : adapter);
        // The first item sits at the right end, so that is where a new adapter starts.
        if (reversed && adapter.getCount() > 0) {
            super.setCurrentItem(adapter.getCount() - 1, false);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return source;
    }

    @Override
    public int getCurrentItem() {
        return flip(super.getCurrentItem());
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
    public void addOnPageChangeListener(@NonNull final OnPageChangeListener listener) {
        super.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (!reversed || positionOffset == 0) {
                    listener.onPageScrolled(flip(position), positionOffset, positionOffsetPixels);
                    return;
                }
                // Between screen pages p and p+1 means between items flip(p+1) and flip(p), with
                // the offset measured from the other side.
                int pageWidth = Math.round(positionOffsetPixels / positionOffset);
                listener.onPageScrolled(flip(position + 1), 1 - positionOffset, pageWidth - positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(flip(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    /**
     * Shows the source adapter's pages in reverse order.
     */
    private static class ReversingAdapter extends PagerAdapter {

        private final PagerAdapter source;

        ReversingAdapter(PagerAdapter source) {
            this.source = source;
            // The pager only listens to the adapter it was given, so changes are passed on.
            source.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        private int flip(int position) {
            return source.getCount() - 1 - position;
        }

        @Override
        public int getCount() {
            return source.getCount();
        }

        @Override
        public void startUpdate(@NonNull ViewGroup container) {
            source.startUpdate(container);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            return source.instantiateItem(container, flip(position));
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            source.destroyItem(container, flip(position), object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            source.setPrimaryItem(container, flip(position), object);
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            source.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return source.isViewFromObject(view, object);
        }

        @Override
        public Parcelable saveState() {
            return source.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            source.restoreState(state, loader);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            int position = source.getItemPosition(object);
            return position < 0 ? position : flip(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return source.getPageTitle(flip(position));
        }

        @Override
        public float getPageWidth(int position) {
            return source.getPageWidth(flip(position));
        }
    }
}
