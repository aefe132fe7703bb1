/*
 * Feeds the navigation drawer's expandable list from a map whose keys are groups and whose values
 * are child categories. A key mapped to null is treated as a MenuItem; any other key is treated as
 * a ServiceModel whose children are CategoryModel items. Group and child lookups turn the key set
 * into an array on every call, so positions follow the map's iteration order. Every group and
 * child view gets an id (menu item id or rid) and a DrawerItemListener for the activity. Observer
 * registration and expand/collapse hooks are empty.
 */
package com.garmeria.irib.adapter;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.listeners.DrawerItemListener;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.ServiceModel;

import java.util.List;
import java.util.Map;

/**
 * Expandable menu adapter.
 */
public class ExpandableMenuAdapter implements ExpandableListAdapter {

    /**
     * Main activity instance.
     */
    private final MainActivity activity;

    /**
     * Menu items.
     */
    private final Map<Object, List<CategoryModel>> groups;

    /**
     * Adapter instantiator.
     *
     * @param groups   Menu items
     * @param activity Main activity instance
     */
    public ExpandableMenuAdapter(Map<Object, List<CategoryModel>> groups, MainActivity activity) {
        this.groups = groups;
        this.activity = activity;
    }

    @Override
    public int getGroupCount() {
        // One group per map key, menu items included.
        return groups.keySet().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The lookup converts the key set to an array and takes the list under the key at that
        // index.
        Object[] keys = groups.keySet().toArray();
        List<CategoryModel> items = groups.get(keys[groupPosition]);
        return items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The index is into a fresh key-set array, so the map must iterate in the same order
        // between calls for positions to stay consistent.
        Object[] keys = groups.keySet().toArray();
        return keys[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object[] keys = groups.keySet().toArray();
        List<CategoryModel> items = groups.get(keys[groupPosition]);
        return items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are derived from both positions; for example, group 1, child 2 gives (1 + 2) *
        // 10 = 30.
        return (groupPosition + childPosition) * 10;
    }

    @Override
    public boolean hasStableIds() {
        // False, since both group and child ids are derived from positions.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Object item = getGroup(groupPosition);
        // A null child list marks a plain menu item rather than a service.
        if (groups.get(item) == null) {
            MenuItem menuItem = (MenuItem) item;

            // Group views are always inflated anew; convertView is not reused for groups.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_main_item, parent, false);
            ((TextView) convertView.findViewById(R.id.navigation_main_title)).setText(menuItem.getTitle());
            ((ImageView) convertView.findViewById(R.id.navigation_main_icon)).setImageDrawable(menuItem.getIcon());
            // The view id carries the menu item id, and the click goes to a DrawerItemListener
            // built for the activity.
            convertView.setId(menuItem.getItemId());
            convertView.setOnClickListener(new DrawerItemListener(activity));
        } else {
            ServiceModel service = (ServiceModel) item;

            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_group_item, parent, false);
            TextView groupTitle = convertView.findViewById(R.id.navigation_group_title);
            ImageView groupIndicator = convertView.findViewById(R.id.navigation_group_indicator);
            groupTitle.setText(service.getTitle());
            // The expand indicator is hidden for every service group.
            groupIndicator.setVisibility(View.GONE);
            // Service groups use their rid as the view id, the same scheme that category children
            // use.
            convertView.setId(service.getRid());
            convertView.setOnClickListener(new DrawerItemListener(activity));
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CategoryModel category = (CategoryModel) getChild(groupPosition, childPosition);
        if (category != null) {
            // Child views reuse convertView when one is given, and only title, id and listener are
            // reset.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_child_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.navigation_child_title)).setText(category.getTitle());
            convertView.setId(category.getRid());
            convertView.setOnClickListener(new DrawerItemListener(activity));
            return convertView;
        }
        // No view is returned when the child lookup yields null.
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Every combined child id is 0.
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        // Every combined group id is 0 too.
        return 0;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, whatever the map holds.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

}
