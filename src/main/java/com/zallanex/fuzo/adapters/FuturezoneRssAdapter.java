/*
 * Binds a list of RssItem objects to ListView rows for the overview, topic and bookmark lists, and
 * lets the user bookmark or unbookmark each row in place. getView inflates or recycles a row,
 * caches its child views in a ViewHolder, and fills the title, description, thumbnail, colour bar,
 * bookmark icon and optional sponsor image. It also wires the click listeners. Those listeners
 * change the item's bookmark flag, persist it through AppUtils, reload the shared
 * Futurezone.bookmarks list, and in the bookmark list remove the row. The items field is the list
 * every method reads; dataSetChanged swaps it and asks the ListView to redraw.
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
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.AppUtils;
import com.zallanex.fuzo.rss.RssItem;
import com.veldatro.android.lib.utils.Log;
import com.veldatro.android.lib.utils.UiQuery;
import com.veldatro.android.lib.utils.Utils;

import java.util.ArrayList;

/**
 * ListView Adapter for Overview, Topics and Bookmark Views
 */
public class FuturezoneRssAdapter extends ArrayAdapter<RssItem> {
    private static final String TAG = FuturezoneRssAdapter.class.getSimpleName();
    /**
     * Must be an Activity, because the bookmark listeners cast it to Activity and any other
     * Context makes that cast throw ClassCastException; it also supplies the inflater and string
     * resources.
     */
    private Context context;
    /**
     * The list every method reads; the row buttons toggle flags on its items and, in the bookmark
     * list, remove entries from it.
     */
    private ArrayList<RssItem> items;
    private AQuery aQuery;
    /**
     * Fixed per adapter and must not be null, since getView calls equalsIgnoreCase and equals on
     * it; exactly "BOOKMARK" enables row removal and the delete button.
     */
    private String mainCategory;
    /**
     * When true, getView hides the bookmark icon on every row.
     */
    private boolean topicMode;

    public FuturezoneRssAdapter(Context context, ArrayList<RssItem> items, String mainCategory, boolean topicMode) {
        super(context, R.layout.futurezone_rss_list_item, items);
        this.context = context;
        this.items = items;
        this.mainCategory = mainCategory;
        this.topicMode = topicMode;
    }

    /**
     * Count and items follow the list swapped in by dataSetChanged, not the base adapter's.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RssItem getItem(int position) {
        // Reads the current list, so a position outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        return items.get(position);
    }

    /**
     * Takes the new list by reference, so later removals by the row buttons change the caller's
     * list too; notifyDataSetChanged then makes the ListView call getCount and getView again.
     */
    public void dataSetChanged(ArrayList<RssItem> rssArray) {
        this.items = rssArray;
        Log.debug(TAG, "dataSetChanged");
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Any exception while binding is printed and swallowed, and whatever convertView holds at
        // that point is returned, so a failure leaves the row partly filled instead of ending the
        // list.
        try {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            // A null convertView means there is no row to recycle; a new one is inflated and its
            // children are looked up once and kept in its tag, so recycled rows skip findViewById.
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
            // Rooted at this row, so lookups by resource id such as R.id.bookmark_notice find the
            // child inside this row; the field is replaced on every getView call.
            aQuery = new AQuery(convertView);
            // set data to View
            if (items.size() != 0) {
                // With an enclosure the thumbnail is loaded from its URL with memory and file
                // caching while list_item_progress is shown; without one the image view is removed
                // from the layout.
                if (items.get(position).getEnclosure() != null)
                    aQuery.id(holder.listItemImage).progress(R.id.list_item_progress)
                            .image(items.get(position).getEnclosure().getUrl(), true, true, 0, 0, null, -1);
                else
                    aQuery.id(holder.listItemImage).gone();

            }
            aQuery.id(holder.listItemTitle).text(items.get(position).getTitle());
            aQuery.id(holder.descriptionText).text(items.get(position).getShortDescription());
            final View colorBar = aQuery.id(holder.colorBar).getView();
            
            final AppUtils appUtils = AppUtils.getInstance();
            
            // Since mainCategory is fixed per adapter, every row takes the same branch: the bar is
            // tinted with the item's category colour, or removed from the layout.
            if(mainCategory.equalsIgnoreCase("Overview") || mainCategory.equalsIgnoreCase("BOOKMARK") ){
                colorBar.setBackgroundColor(items.get(position).getCategoryColor());
            } else {
                colorBar.setVisibility(View.GONE);
            }

            // The item's bookmark flag picks the hollow or the filled icon. The notice marker
            // appears only on bookmarked items that have a user comment, and is hidden on every other
            // row. INVISIBLE keeps its layout space.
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

            // The listener captures this bind's position; when it removes an item,
            // notifyDataSetChanged rebinds the visible rows, so each gets a new listener holding
            // its shifted position.
            aQuery.id(holder.bookmarkImage).visible().clicked(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {

                    // Adding: the flag is set on the item before it is saved, the shared
                    // Futurezone.bookmarks list is reloaded, and only this row's icon is swapped,
                    // with no full redraw.
                    if (!items.get(position).isBookmark()) {
                        items.get(position).setBookmark(true); // set bookmark in modal
                        appUtils.addOrUpdatebookmark(items.get(position), (Activity)context);
                        Futurezone.bookmarks = appUtils.getAllBookmarks((Activity) context);
                        // exchange images = set visible
                        aQuery.id(holder.bookmarkImage).image(items.get(position).getBookmarkResourceFilled())
                                .visible();

                        Toast.makeText(context, R.string.bookmark_toast, Toast.LENGTH_SHORT).show();

                    } else {
                        // Removing: the stored bookmark is deleted and the shared list reloaded
                        // before the flag is cleared. In the bookmark list the row is dropped,
                        // e.g. removing position 2 of 5 leaves 4 rows with old position 3 now at
                        // 2. The redraw also shows the hollow icon on rows that stay.
                        Toast.makeText(context, R.string.bookmark_toast_remove, Toast.LENGTH_SHORT).show();
                        appUtils.deleteBookmark(items.get(position), (Activity)context);
                        Futurezone.bookmarks = appUtils.getAllBookmarks((Activity) context);
                        items.get(position).setBookmark(false);
                        // if this is the bookmark view remove the item
                        if (mainCategory.equals("BOOKMARK")) {

                            items.remove(position);
                        }
                        notifyDataSetChanged();
                    }

                }
            });
            // Runs after the listener is set, so in topic mode the icon, and with it the bookmark
            // toggle, is gone from every row.
            if (topicMode) {
                aQuery.id(holder.bookmarkImage).gone();
            } else {
                aQuery.id(holder.bookmarkImage).visible();
            }
            
            // A non-empty media URL marks a sponsored item: its image is fetched with memory and
            // file caching, and the sponsor image and text are shown; otherwise both are removed.
            if (!Utils.isNullOrEmpty(items.get(position).getMediaContent())) {
                aQuery.id(R.id.sponsor_image).image(items.get(position).getMediaContent(), true,
                        true, 70, 0, new BitmapAjaxCallback() {

                            @Override
                            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                // scale the sponsor bitmap by the display density
                                DisplayMetrics metrics = new DisplayMetrics();
                                // Runs when the sponsor bitmap arrives and needs
                                // AppUtils.getActivity() to return an Activity whose display
                                // metrics can be read.
                                AppUtils.getActivity().getWindowManager().getDefaultDisplay()
                                        .getMetrics(metrics);

                                int width = bm.getWidth();
                                int height = bm.getHeight();
                                // Both axes use scaledDensity, so the aspect ratio is kept; e.g. a
                                // 100x40 bitmap at scaledDensity 2.0 becomes 200x80.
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
                                // The string tagged here is the same one then passed to UiQuery.id
                                // to reach the view that receives the scaled bitmap.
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

            // The delete button and saved date appear only for bookmarked items in the list named
            // exactly "BOOKMARK"; the button takes the item's category colour.
            if (items.get(position).isBookmark() && mainCategory.equals("BOOKMARK")) {
                aQuery.id(holder.deleteBookmark).backgroundColor(items.get(position).getCategoryColor());
                aQuery.id(holder.deleteBookmark).visible().clicked(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Deletes the stored bookmark, reloads the shared list and drops the item;
                        // the redraw rebinds the remaining rows with their new positions.
                        appUtils.deleteBookmark(items.get(position), (Activity)context);
                        Futurezone.bookmarks = appUtils.getAllBookmarks((Activity) context);
                        items.get(position).setBookmark(false);
                        items.remove(position);
                        notifyDataSetChanged();

                    }
                });
                // The date line reads the bookmark_saved_date string, a space, then the stored
                // date; with no date the line is removed from the layout.
                if (items.get(position).getSavedBookmarkDate() != null) {
                    aQuery.id(holder.savedBookmarkDate).text(
                            context.getResources().getString(R.string.bookmark_saved_date) + " "
                                    + items.get(position).getSavedBookmarkDate()).visible();

                } else {
                    aQuery.id(holder.savedBookmarkDate).gone();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;

    }

    /**
     * Child views of one inflated row, found once and stored in its tag so a recycled row is
     * refilled without lookups.
     */
    static class ViewHolder {
        View colorBar;
        ImageView listItemImage;
        TextView listItemTitle;
        TextView descriptionText;
        ImageView bookmarkImage;
        TextView categoryText;
        Button deleteBookmark;
        TextView savedBookmarkDate;
        ImageView sponsorImage;
        TextView sponsorText;
    }

}
