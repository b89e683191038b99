/*
 * Fills ListView rows from a list of RssItem objects and puts a banner ad in the row at position
 * 1. getItemViewType tells the ListView which of two layouts each position needs, and getView
 * branches on it. Item rows are inflated or recycled through a ViewHolder, filled with title,
 * description, images, colour bar and bookmark controls, and wired to AppUtils to save or delete
 * bookmarks. The ad row gets an AdView created once per inflated view, which requests a new ad on
 * each bind. The items field is shared by all methods and replaced by dataSetChanged.
 */
package com.zallanex.fuzo.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.AppUtils;
import com.zallanex.fuzo.rss.RssItem;
import com.veldatro.android.lib.utils.Log;
import com.veldatro.android.lib.utils.UiQuery;
import com.veldatro.android.lib.utils.Utils;

import java.util.ArrayList;

public class FuturezoneRssAdapterWithAd extends ArrayAdapter<RssItem> {
    /**
     * Uses the simple name of FuturezoneRssAdapter, so this adapter's log lines carry that tag.
     */
    private static final String TAG = FuturezoneRssAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<RssItem> items;
    private AQuery aQuery;
    private String mainCategory;
    private boolean topicMode;
    // The RSS_VIEW_ITEM_TYPE is used to display ordinary RSS-ListItems
    private static final int RSS_VIEW_ITEM_TYPE = 0;
    // The AD_VIEW_ITEM_TYPE is used to display Ads
    private static final int AD_VIEW_ITEM_TYPE = 1;
    
    /**
     * Two types give the ListView two recycle pools, so a convertView passed back always has the
     * layout of the requested type; the ViewHolder and AdViewHolder casts in getView rely on that.
     */
    @Override
	public int getViewTypeCount() {
		return 2;
	}

	// the row at position 1 shows an ad, all other rows show RSS items
	@Override
	public int getItemViewType(int position) {
	    // The ad constant serves as both the type and the position, since it equals 1; e.g.
	    // positions 0, 2 and 3 all get type 0.
	    return (position == AD_VIEW_ITEM_TYPE) ? AD_VIEW_ITEM_TYPE
				: RSS_VIEW_ITEM_TYPE;
	}
	
	@Override
	public int getCount() {
	    // The ad takes a row slot rather than adding one, so the item stored at index 1 gets no
	    // row; e.g. 5 items give 5 rows, the ad at 1 with items 0, 2, 3 and 4 around it, and a
	    // one-item list has no ad row.
	    return items.size();
	}
	
	/**
	 * Holds the AdView created for an inflated ad row, kept in that row's tag.
	 */
	static class AdViewHolder {
        AdView adView;
    }

    /**
     * context must be an Activity, since the bookmark listeners cast it; mainCategory must be
     * non-null and picks the colour bar, the ad unit and the bookmark-list behaviour; topicMode
     * hides the bookmark icon.
     */
    public FuturezoneRssAdapterWithAd(Context context, ArrayList<RssItem> items, String mainCategory, boolean topicMode) {
        super(context, R.layout.futurezone_rss_list_item, items);
        this.context = context;
        this.items = items;
        this.mainCategory = mainCategory;
        this.topicMode = topicMode;
    }

    /**
     * Takes the new list by reference and asks the ListView to redraw; the base ArrayAdapter keeps
     * the constructor's list, and getCount reads this field instead.
     */
    public void dataSetChanged(ArrayList<RssItem> rssArray) {
        this.items = rssArray;
        Log.debug(TAG, "dataSetChanged");
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int type = getItemViewType(position);
        // Both checks reduce to position != 1, since getItemViewType returns the ad type only
        // there.
        if (type != AD_VIEW_ITEM_TYPE && position != 1) // ordinary RSS item
        {
            ViewHolder holder;
            // No try block surrounds this binding, so an exception while filling a row propagates
            // to the ListView.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.futurezone_rss_list_item, parent, false);
                holder = new ViewHolder();
                holder.colorBar = convertView.findViewById(R.id.color_bar);
                holder.listItemImage = (ImageView) convertView.findViewById(R.id.list_item_image);
                holder.listItemTitle = (TextView) convertView.findViewById(R.id.list_item_title);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.list_item_description);
                holder.deleteBookmark = (Button) convertView.findViewById(R.id.list_item_delete_bookmark);
                holder.bookmarkImage = (ImageView) convertView.findViewById(R.id.list_bookmark_button);
                holder.savedBookmarkDate = (TextView) convertView
                        .findViewById(R.id.list_saved_bookmark_date);
                holder.sponsorImage = (ImageView) convertView.findViewById(R.id.sponsor_image);
                holder.sponsorText = (TextView) convertView.findViewById(R.id.sponsor_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rooted at this row, so id lookups such as R.id.bookmark_notice stay inside it; the
            // field is replaced on every bind.
            aQuery = new AQuery(convertView);
            // set data to View
            if (items.size() != 0) {
                // An enclosure URL loads the thumbnail with memory and file caching and shows
                // list_item_progress meanwhile; without one the image is removed from the layout.
                if (items.get(position).getEnclosure() != null)
                    aQuery.id(holder.listItemImage)
                            .progress(R.id.list_item_progress)
                            .image(items.get(position).getEnclosure().getUrl(), true, true,
                                    0, 0, null, -1);
                else
                    aQuery.id(holder.listItemImage).gone();
    
            }
            aQuery.id(holder.listItemTitle).text(items.get(position).getTitle());
            aQuery.id(holder.descriptionText).text(items.get(position).getShortDescription());
            final View colorBar = aQuery.id(holder.colorBar).getView();
            
            final AppUtils appUtils = AppUtils.getInstance();
            
            // The bar is tinted with the category colour when mainCategory equals the app_name
            // string or "BOOKMARK", case ignored, and removed otherwise; mainCategory is fixed, so
            // all rows take the same branch.
            if(mainCategory.equalsIgnoreCase(context.getResources().getString(R.string.app_name) ) || mainCategory.equalsIgnoreCase("BOOKMARK") ){
                colorBar.setBackgroundColor(items.get(position).getCategoryColor());
            } else {
                colorBar.setVisibility(View.GONE);
            }
            
            // Both branches set the icon and the notice marker, so nothing from a recycled row's
            // previous item carries over.
            if (!items.get(position).isBookmark()) {
                aQuery.id(holder.bookmarkImage).image(items.get(position).getBookmarkResource()).visible();
                aQuery.id(R.id.bookmark_notice).visibility(View.INVISIBLE);
            } else {
                aQuery.id(holder.bookmarkImage).image(items.get(position).getBookmarkResourceFilled())
                        .visible();
                if (!Utils.isNullOrEmpty(items.get(position).getUserComment())) {
                    
                    aQuery.id(R.id.bookmark_notice).visibility(View.VISIBLE);
                } else {
                    aQuery.id(R.id.bookmark_notice).visibility(View.INVISIBLE);
                }
            }
    
            // The listener captures this bind's position and toggles the item's flag in place;
            // this toggle never removes the row, even in the bookmark list.
            aQuery.id(holder.bookmarkImage).visible().clicked(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    if (!items.get(position).isBookmark()) {
                        items.get(position).setBookmark(true); // set bookmark in modal
                        appUtils.addOrUpdatebookmark(items.get(position), (Activity)context);
                        Futurezone.bookmarks = appUtils.getAllBookmarks((Activity) context);
                        // exchange images = set visible
                        aQuery.id(holder.bookmarkImage).image(items.get(position).getBookmarkResourceFilled())
                                .visible();
    
                        // make a toast
                        Toast.makeText(context, R.string.bookmark_toast, Toast.LENGTH_SHORT).show();
    
                    } else {
                        // Unbookmark: the flag is cleared before the delete call, then the shared
                        // list is reloaded, and the icon ends hollow and visible because the
                        // second image call overrides the first.
                        items.get(position).setBookmark(false);
                        appUtils.deleteBookmark(items.get(position), (Activity)context);
                        Futurezone.bookmarks = appUtils.getAllBookmarks((Activity) context);
    
                        // exchange images = set invisible
                        aQuery.id(holder.bookmarkImage).image(items.get(position).getBookmarkResourceFilled())
                                .invisible();
                        aQuery.id(holder.bookmarkImage).image(items.get(position).getBookmarkResource())
                                .visible();
    
                        // make a toast
                        Toast.makeText(context, R.string.bookmark_toast_remove, Toast.LENGTH_SHORT).show();
                    }
    
                }
            });
            // Set after the listener, so in topic mode the icon and its toggle are gone on every
            // item row.
            if (topicMode) {
                aQuery.id(holder.bookmarkImage).gone();
            } else {
                aQuery.id(holder.bookmarkImage).visible();
            }
            
            // A non-empty media URL marks a sponsored item: its image is fetched with memory and
            // file caching and shown with its text; otherwise both are removed.
            if (!Utils.isNullOrEmpty(items.get(position).getMediaContent())) {
                aQuery.id(R.id.sponsor_image).image(items.get(position).getMediaContent(), true,
                        true, 70, 0, new BitmapAjaxCallback() {
    
                            @Override
                            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                // scale the sponsor bitmap by the display density
                                DisplayMetrics metrics = new DisplayMetrics();
                                // The callback needs AppUtils.getActivity() to return an Activity
                                // whose display metrics can be read.
                                AppUtils.getActivity().getWindowManager().getDefaultDisplay()
                                        .getMetrics(metrics);
                                int width = bm.getWidth();
                                int height = bm.getHeight();
                                // Both axes use scaledDensity, which keeps the aspect ratio; e.g.
                                // a 120x50 bitmap at 1.5 becomes 180x75.
                                float scaleWidth = metrics.scaledDensity;
                                float scaleHeight = metrics.scaledDensity;
                                bm.setHasAlpha(true);
                                // CREATE A MATRIX FOR THE MANIPULATION
                                Matrix matrix = new Matrix();
                                // RESIZE THE BIT MAP
                                matrix.postScale(scaleWidth, scaleHeight);
                                // "RECREATE" THE NEW BITMAP
                                Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
                                        true);
                                // The string tagged here is then given to UiQuery.id to reach the
                                // view that receives the scaled bitmap.
                                iv.setTag("SponsorImage");
                                (new UiQuery(iv)).id("SponsorImage").getImageView().setImageBitmap(
                                        resizedBitmap);
                                
                            }
    
                        });
                aQuery.id(holder.sponsorImage).visibility(View.VISIBLE);
                aQuery.id(holder.sponsorText).visibility(View.VISIBLE);
            } else {
                aQuery.id(holder.sponsorText).visibility(View.GONE);
                aQuery.id(holder.sponsorImage).visibility(View.GONE);
            }
    
            // Only for bookmarked items in the list named exactly "BOOKMARK": a delete button
            // tinted with the category colour, plus the saved date.
            if (items.get(position).isBookmark() && mainCategory.equals("BOOKMARK")) {
                aQuery.id(holder.deleteBookmark).backgroundColor(items.get(position).getCategoryColor());
                aQuery.id(holder.deleteBookmark).visible().clicked(new View.OnClickListener() {
    
                    @Override
                    public void onClick(View v) {
                        // Deletes, reloads the shared list and removes the item;
                        // notifyDataSetChanged rebinds the rows so their listeners capture shifted
                        // positions, e.g. deleting position 3 moves old position 4 to 3.
                        appUtils.deleteBookmark(items.get(position), (Activity)context);
                        Futurezone.bookmarks = appUtils.getAllBookmarks((Activity) context);
                        items.get(position).setBookmark(false);
                        items.remove(position);
                        notifyDataSetChanged();
                        
                    }
                });
                // Shows the bookmark_saved_date string, a space and the date, or removes the line
                // if no date was saved.
                if (items.get(position).getSavedBookmarkDate() != null) {
                    aQuery.id(holder.savedBookmarkDate).text(
                            context.getResources().getString(R.string.bookmark_saved_date) + " "
                                    + items.get(position).getSavedBookmarkDate()).visible();
                    
                } else {
                    aQuery.id(holder.savedBookmarkDate).gone();
                }
            }
        }
        else {
            AdViewHolder adViewHolder;
            // The AdView is built in code only when a new ad row is inflated, then added to the
            // layout's ad_container; the Mobile Ads AdView takes its unit id and size once, before
            // its first load.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ad_rss_list_item, parent, false);
                adViewHolder = new AdViewHolder();
                adViewHolder.adView = new AdView(AppUtils.getActivity());
                // Padding is in pixels: 10 above and 10 below.
                adViewHolder.adView.setPadding(0, 10 , 0, 10);
                // The ad unit is chosen by AppUtils.getBanner from this adapter's mainCategory.
                adViewHolder.adView.setAdUnitId(AppUtils.getInstance().getBanner(mainCategory));
                adViewHolder.adView.setAdSize(AdSize.BANNER);
                Log.info(TAG, "ADUNITID"+ AppUtils.getInstance().getBanner(mainCategory));
                LinearLayout linLay = (LinearLayout) convertView.findViewById(R.id.ad_container);
                linLay.addView(adViewHolder.adView);
                convertView.setTag(adViewHolder);
            } else {
                adViewHolder = (AdViewHolder) convertView.getTag();
            }
            // The listener is replaced on each bind, so each view has only one. A failed load
            // hides the banner, a loaded one shows it again.
            adViewHolder.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adViewHolder.adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.info(TAG, "Failed to load ad for: " + adViewHolder.adView.getAdUnitId()
                            + " - error code: " + errorCode);

                    // hide the ad banner
                    adViewHolder.adView.setVisibility(View.GONE);
                }

            });

            // Runs on every bind, so each time the ad row is rebound, whether scrolled back in or
            // redrawn, a new ad is requested.
            adViewHolder.adView.loadAd(AppUtils.getAdRequest());
        }

        return convertView;

    }

    /**
     * Child views of one inflated item row, stored in its tag so recycled rows are refilled
     * without findViewById.
     */
    static class ViewHolder {
        View colorBar;
        ImageView listItemImage;
        TextView listItemTitle;
        TextView descriptionText;
        ImageView bookmarkImage;
        Button deleteBookmark;
        TextView savedBookmarkDate;
        ImageView sponsorImage;
        TextView sponsorText;
    }

}
