/*
 * Supplies ViewPager pages: one favorites page, one general news list page and one
 * ServiceNewsFragment page per service id. getCount is services.size() + 1, and the SDK check
 * decides the order of the pages. getItem and getPageTitle each pass services.size() to a helper
 * that maps the position according to that SDK check.
 */
package com.garmeria.irib.adapter;

import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garmeria.irib.fragments.FavoriteViewFragment;
import com.garmeria.irib.fragments.NewsListFragment2;
import com.garmeria.irib.fragments.ServiceNewsFragment;
import com.garmeria.irib.model.ServiceModel;

import java.util.List;

public class ServicePagerAdapter extends FragmentStatePagerAdapter {

    private final List<ServiceModel> services;

    public ServicePagerAdapter(FragmentManager fm, List<ServiceModel> services) {
        super(fm);
        this.services = services;
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position, services.size());
    }

    // Above API 17 the favorites page is the last one, otherwise it is the first one.
    private Fragment createFragment(int position, int fragCount) {
        // With 3 services there are 4 pages on newer SDKs: position 0 is the news list and is
        // titled with services[0], positions 1 and 2 show services[1] and services[2], and
        // position 3 is favorites. The first service therefore never gets its own
        // ServiceNewsFragment.
        if (Build.VERSION_CODES.JELLY_BEAN_MR1 < Build.VERSION.SDK_INT) {
            if (fragCount == position) return new FavoriteViewFragment();
            else if (position == 0) return new NewsListFragment2();
            else return ServiceNewsFragment.newInstance(services.get(position).getRid());
        } else {
            // On older SDKs with 3 services: position 0 is favorites, position 1 is the news list
            // and is titled with services[0], and positions 2 and 3 show services[1] and
            // services[2].
            if (position == 0) return new FavoriteViewFragment();
            else if (position == 1) return new NewsListFragment2();
            else return ServiceNewsFragment.newInstance(services.get(position - 1).getRid());
        }
    }

    @Override
    public int getCount() {
        return services.size() + 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return resolvePageTitle(position, services.size());
    }

    private CharSequence resolvePageTitle(int position, int fragCount) {
        if (Build.VERSION_CODES.JELLY_BEAN_MR1 < Build.VERSION.SDK_INT) {
            // Favorites uses this fixed string as its title instead of a service title, and the
            // same literal is repeated in the other branch.
            if (fragCount == position) return "\u0639\u0644\u0627\u0642\u0647 \u0645\u0646\u062f\u06cc \u0647\u0627";
            return services.get(position).getTitle();
        } else {
            if (position == 0) return "\u0639\u0644\u0627\u0642\u0647 \u0645\u0646\u062f\u06cc \u0647\u0627";
            return services.get(position - 1).getTitle();
        }
    }

    @Override
    public Parcelable saveState() {
        // Returning null means no fragment states are saved, so after recreation the pages are
        // rebuilt through getItem.
        return null;
    }
}
