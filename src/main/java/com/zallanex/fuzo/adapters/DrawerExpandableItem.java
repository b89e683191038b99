/*
 * Plain data holder for one drawer group row: icon resource, label, URL, text colour, item type,
 * optional child labels and an expanded flag. The drawer adapter reads these values to draw each
 * row. The setters for drawable, name and URL return this, so calls can be chained.
 */
package com.zallanex.fuzo.adapters;

import java.util.Arrays;
import java.util.List;

public class DrawerExpandableItem {

    /**
     * Sentinel drawable value; when the adapter sees it, it hides the row's icon.
     */
    public static final int NO_DRAWABLE_DEFINED = -100;

    private DrawerItemType mItemType;
    private String mName;
    private String mUrl;
    private int mDrawable;
    /**
     * Starts as an empty array, so an item without children yields an empty list rather than null,
     * unless setChildren(null) is called.
     */
    private String[] mChildren = {};
    private boolean mExpanded;
    private int mColor;

    public enum DrawerItemType {
        NEWS,
        CATEGORIES,
        TOPICS,
        BOOKMARKS,
        LOGIN,
        COMMENTS,
        SETTINGS,
        IMPRINT,
        CONTACT,
        GTC,
    }


    public DrawerExpandableItem(int drawable, String name, String url, int color, DrawerItemType itemType) {
        this.mName = name;
        this.mDrawable = drawable;
        this.mUrl = url;
        this.mItemType = itemType;
        this.mColor = color;
    }

    public void setExpanded(boolean expanded) {
        this.mExpanded = expanded;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public DrawerItemType getItemType() {
        return this.mItemType;
    }

    public int getColor() {
        return this.mColor;
    }

    public String[] getChildren() {
        return this.mChildren;
    }

    public List<String> getChildrenAsList() {
        // Arrays.asList wraps the array as a fixed-size list backed by it, not as a copy.
        return (this.mChildren != null) ? Arrays.asList(this.mChildren) : null;
    }

    public void setChildren(String[] children) {
        this.mChildren = children;
    }


    public int getDrawable() {
        return mDrawable;
    }

    public DrawerExpandableItem setDrawable(int drawable) {
        this.mDrawable = drawable;
        return this;
    }

    public String getName() {
        return mName;
    }

    public DrawerExpandableItem setName(String name) {
        this.mName = name;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public DrawerExpandableItem setUrl(String url) {
        this.mUrl = url;
        return this;
    }
}
