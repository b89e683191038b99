/*
 * Feeds the navigation drawer's expandable list: each DrawerExpandableItem is a group row, and its
 * child strings are the sub-rows. A group row shows the item's name in its colour, in bold for
 * some colours, with an icon or a blank slot and with an indicator when it has children. Tapping a
 * child stores its position in the shared Futurezone.instance.currentSelecteCategoryPosition,
 * which also decides which child is drawn bold. The tap then opens a CategoriesFragment and closes
 * the drawer through the host activity.
 */
package com.zallanex.fuzo.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.fragments.CategoriesFragment;

import java.util.ArrayList;

public class DrawerMenuListAdpater extends BaseExpandableListAdapter {

    public Futurezone mActivity;
    public LayoutInflater mInflater;
    public int currentPositionChild = -1;
    private final ArrayList<DrawerExpandableItem> mGroups;

    public DrawerMenuListAdpater(Activity activity, ArrayList<DrawerExpandableItem> groups) {
        // mActivity is set only when the host is a Futurezone, and the child click handler calls
        // through it.
        if (activity instanceof Futurezone) {
            this.mActivity = (Futurezone) activity;
        }

        this.mGroups = groups;
        mInflater = activity.getLayoutInflater();
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks up the label through the group's list view of its children.
        return mGroups.get(groupPosition).getChildrenAsList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // All child and group ids are 0, and hasStableIds returns false to match.
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final String item = (String) getChild(groupPosition, childPosition);
        // Rows are recycled, so convertView is inflated only when none is passed in. Each bind
        // sets the text and sets the typeface in both branches, so no state carries over from a
        // previous row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.drawer_list_item_child, null);
        }


        final TextView childTV = (TextView) convertView.findViewById(R.id.drawer_menu_item_child_text);
        childTV.setText(item);
        // Bold is decided by child position alone; the comparison does not check which group the
        // child belongs to.
        if (Futurezone.instance.currentSelecteCategoryPosition == childPosition) {
            childTV.setTypeface(null, Typeface.BOLD);
        } else {
            childTV.setTypeface(null, Typeface.NORMAL);
        }
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                notifyDataSetChanged();
                Futurezone.instance.currentSelecteCategoryPosition = childPosition;
                // Category numbers are one-based: the first child (position 0) opens
                // CategoriesFragment.newInstance(1).
                mActivity.onNewFragment(CategoriesFragment.newInstance(childPosition + 1));
                mActivity.getActionBar().setTitle(R.string.app_name);
                mActivity.invalidateOptionsMenu();
                mActivity.closeDrawer();
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        final DrawerExpandableItem groupItem = mGroups.get(groupPosition);
        // Returns 0 when the children array is null or empty, and otherwise the list size.
        return (groupItem.getChildren() != null && groupItem.getChildrenAsList().size() > 0) ? groupItem.getChildrenAsList().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }


    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);
        }

        final DrawerExpandableItem group = (DrawerExpandableItem) getGroup(groupPosition);

        final TextView nameTV = (TextView) convertView.findViewById(R.id.drawer_menu_item_text);
        nameTV.setText(group.getName());
        nameTV.setTextColor(group.getColor());
        // Items whose colour starts with #000 are shown bold
        String hex = String.format("#%06X", (0xFFFFFF & group.getColor()));
        // Masking drops the alpha byte, so 0xFF000080 becomes "#000080", which contains "#000" and
        // is drawn bold. 0xFF123456 gives "#123456" and stays normal.
        if (hex.contains("#000")) {
            nameTV.setTypeface(null, Typeface.BOLD);
        } else {
            nameTV.setTypeface(null, Typeface.NORMAL);
        }

        final ImageView iconIV = (ImageView) convertView.findViewById(R.id.drawer_menu_item_icon);
        final ImageView indicatorIV = (ImageView) convertView.findViewById(R.id.drawer_menu_item_indicator);
        // INVISIBLE rather than GONE keeps the indicator's space, so labels line up across rows.
        indicatorIV.setVisibility((group.getChildren() != null) && (group.getChildren().length > 0) ? View.VISIBLE : View.INVISIBLE);

        if (group.getDrawable() != DrawerExpandableItem.NO_DRAWABLE_DEFINED) {
            iconIV.setImageResource(group.getDrawable());
            iconIV.setVisibility(View.VISIBLE);
        } else {
            // The placeholder image is set but hidden, which keeps the icon slot's space for
            // alignment.
            iconIV.setImageResource(R.drawable.categories_icon);
            iconIV.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child taps are handled by the click listener set in getChildView, not through list
        // selection.
        return false;
    }
}
