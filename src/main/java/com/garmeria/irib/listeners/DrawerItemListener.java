/*
 * One click listener shared by the navigation drawer's items. Each click closes the drawer, maps
 * the clicked view's id to a new fragment and a title, and passes both to
 * MainActivity.showFragment. Fixed menu ids open their own screens. Any other id is looked up as a
 * ServiceModel and opens HomeTabsFragment for that service, titled with the service title.
 */
package com.garmeria.irib.listeners;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.garmeria.irib.R;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.fragments.AboutFragment;
import com.garmeria.irib.fragments.FavoriteManagerFragment;
import com.garmeria.irib.fragments.FeedbackFragment;
import com.garmeria.irib.fragments.HomeTabsFragment;
import com.garmeria.irib.fragments.LaterFragment;
import com.garmeria.irib.fragments.NotifyFragment;
import com.garmeria.irib.fragments.ReportListFragment;
import com.garmeria.irib.fragments.SearchFragment;
import com.garmeria.irib.fragments.SettingsFragment;
import com.garmeria.irib.model.ServiceModel;

public class DrawerItemListener implements View.OnClickListener {

    /**
     * Read from activity.drawerLayout when the listener is built, so the activity must set that
     * field before creating this listener.
     */
    private final DrawerLayout drawer;
    private final MainActivity activity;

    public DrawerItemListener(MainActivity activity) {
        drawer = activity.drawerLayout;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Fragment fragment;
        int title;

        //Close drawer anyway
        drawer.closeDrawer(GravityCompat.START);

        // Each case builds a fresh fragment instance, so reopening a screen never reuses an
        // earlier one.
        switch (view.getId()) {
            case R.id.nav_breaking:
                fragment = new NotifyFragment();
                title = R.string.nav_breaking;
                activity.showFragment(fragment, title, true);
                break;

            case R.id.nav_favorite:
                fragment = new FavoriteManagerFragment();
                title = R.string.nav_favorite;
                activity.showFragment(fragment, title, true);
                break;

            case R.id.nav_search:
                fragment = SearchFragment.newInstance("");
                title = R.string.nav_search;
                activity.showFragment(fragment, title, true);
                break;

            case R.id.nav_report:
                fragment = new ReportListFragment();
                title = R.string.nav_report;
                activity.showFragment(fragment, title, true);
                break;

            case R.id.nav_later:
                fragment = new LaterFragment();
                title = R.string.nav_later;
                activity.showFragment(fragment, title, true);
                break;

            case R.id.nav_settings:
                fragment = new SettingsFragment();
                title = R.string.nav_settings;
                activity.showFragment(fragment, title, true);
                break;

            case R.id.nav_feedback:
                fragment = new FeedbackFragment();
                title = R.string.nav_feedback;
                activity.showFragment(fragment, title, true);
                break;

            case R.id.nav_about:
                fragment = new AboutFragment();
                title = R.string.nav_about;
                activity.showFragment(fragment, title, true);
                break;

            // Service entries reach this branch, so a service item's view id must equal the id of
            // a stored ServiceModel. The title then comes from the model as a string rather than a
            // string resource.
            default:
                ServiceModel model =
                        ServiceModel.newFindById(ServiceModel.class, view.getId());

                fragment = HomeTabsFragment.newInstance(model.getRid(), -1L);
                activity.showFragment(fragment, model.getTitle(), true);
        }
    }
}
