/*
 * Holds app-wide helpers behind a lazily created singleton whose screen-size flags are refreshed
 * from Futurezone's static activity on every getInstance call. Bookmarks and slideshow image
 * records live as Gson JSON arrays in one private preferences file; each change reads the whole
 * array, edits it and writes it back with commit. Adding a new bookmark also downloads its images:
 * the lead image into android-query's persistent cache, inline and slideshow images through
 * ImageStorage, and the slide records into the slides array. Articles are matched by link
 * throughout.
 */
package com.zallanex.fuzo.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.fragments.BookmarkDetailFragment;
import com.zallanex.fuzo.models.SlideshowImage;
import com.zallanex.fuzo.rss.RssItem;
import com.veldatro.android.lib.utils.HTTP;
import com.veldatro.android.lib.utils.Log;

import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * App-wide helpers: ads, network state, screen size, and the bookmarks (kept in the app's
 * preferences, with their images in ImageStorage for offline reading).
 */
public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();
    private static final String PREFS = "bookmarks";
    private static final String BOOKMARKS = "items";
    private static final String SLIDES = "slides";

    private static AppUtils instance;

    public boolean isLarge;
    public boolean isXLarge;

    private final Gson gson = new Gson();

    public static AppUtils getInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }
        // Without a running Futurezone the flags keep their last values, which start as false.
        if (getActivity() != null) {
            // The mask keeps only the size class from screenLayout's other bits.
            int size = getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            instance.isLarge = size == Configuration.SCREENLAYOUT_SIZE_LARGE;
            instance.isXLarge = size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }
        return instance;
    }

    public static Activity getActivity() {
        return Futurezone.activity;
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    public boolean networkAvailableInfo(Activity activity) {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The banner unit of a list: "/" + network id + "/" + prefix + category, "frontpage" for the news.
     */
    public String getBanner(String category) {
        Resources res = getActivity().getResources();
        // Lowercasing with Locale.ROOT gives the same unit name on any device language. Example:
        // category Games gives unit games, and the app name gives frontpage.
        String unit = category.equals(res.getString(R.string.app_name)) ? "frontpage" : category.toLowerCase(Locale.ROOT);
        return "/" + res.getString(R.string.dfp_ad_id) + "/" + res.getString(R.string.banner_prefix) + unit;
    }

    public ArrayList<RssItem> getAllBookmarks(Activity activity) {
        // The "[]" default turns a missing entry into an empty list instead of null.
        return gson.fromJson(prefs(activity).getString(BOOKMARKS, "[]"), new TypeToken<ArrayList<RssItem>>() {}.getType());
    }

    public ArrayList<SlideshowImage> getAllSlides(Activity activity) {
        return gson.fromJson(prefs(activity).getString(SLIDES, "[]"), new TypeToken<ArrayList<SlideshowImage>>() {}.getType());
    }

    /**
     * A new bookmark gets its saved date and its images stored; a saved one is replaced, keeping
     * its date.
     */
    public void addOrUpdatebookmark(RssItem item, Activity activity) {
        ArrayList<RssItem> bookmarks = getAllBookmarks(activity);
        int index = indexOf(bookmarks, item);
        // A new article is dated as dd.MM.yyyy, appended, and has its images fetched before the
        // list is written.
        if (index < 0) {
            item.setSavedBookmarkDate(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(new Date()));
            bookmarks.add(item);
            storeImages(item, activity);
        } else {
            // An update copies the old saved date onto the new item, so saving again keeps the
            // first date.
            item.setSavedBookmarkDate(bookmarks.get(index).getSavedBookmarkDate());
            bookmarks.set(index, item);
        }
        // commit writes synchronously and reports whether the write succeeded.
        prefs(activity).edit().putString(BOOKMARKS, gson.toJson(bookmarks)).commit();
    }

    public void deleteBookmark(RssItem item, Activity activity) {
        ArrayList<RssItem> bookmarks = getAllBookmarks(activity);
        int index = indexOf(bookmarks, item);
        // Deleting an article that is not saved writes nothing.
        if (index >= 0) {
            bookmarks.remove(index);
            prefs(activity).edit().putString(BOOKMARKS, gson.toJson(bookmarks)).commit();
        }
    }

    /**
     * The position of the article among the bookmarks (the same link), -1 if it is not there.
     */
    public static int indexOf(ArrayList<RssItem> bookmarks, RssItem item) {
        for (int i = 0; i < bookmarks.size(); i++) {
            // Only the link is compared, so two copies of one article with different titles still
            // match.
            if (bookmarks.get(i).getLink().equals(item.getLink())) {
                return i;
            }
        }
        return -1;
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The lead image goes to the persistent image cache; inline images (spunQ:Image) and
     * slideshow images to ImageStorage, and the slideshows' images to the slide list.
     */
    private void storeImages(RssItem item, Activity activity) {
        // No enclosure means no lead image is stored.
        if (item.getEnclosure() != null) {
            try {
                byte[] image = HTTP.getByteArray(new URL(item.getEnclosure().getUrl()));
                // The file name comes from android-query's cache lookup for the enclosure URL
                // inside its persistent cache folder.
                FileOutputStream out = new FileOutputStream(AQUtility.getCacheFile(
                        AQUtility.getCacheDir(activity, AQuery.CACHE_PERSISTENT), item.getEnclosure().getUrl()));
                out.write(image);
                out.close();
            } catch (Exception e) {
                Log.error(TAG, "lead image: " + e);
            }
        }
        if (item.getDescription() != null) {
            // Each inline image is fetched by its id and saved as img_ plus the id; for example,
            // id 42 becomes img_42.jpg.
            for (Element image : Jsoup.parseBodyFragment(item.getDescription()).getElementsByTag("spunQ:Image")) {
                storeImage("img_" + image.id(), image.id());
            }
        }
        ArrayList<SlideshowImage> slides = getAllSlides(activity);
        // Records saved earlier for this item's slideshows are dropped first, so adding the same
        // slideshows again leaves one record per image.
        for (Iterator<SlideshowImage> saved = slides.iterator(); saved.hasNext();) {
            if (item.getSlides().contains(saved.next().parentId)) {
                saved.remove();
            }
        }
        for (SlideshowImage slide : item.getSlideshowImages()) {
            // Example: image 7 of slideshow 12 is fetched by id 7 and saved as 12_7.jpg.
            storeImage(slide.parentId + "_" + slide.id, String.valueOf(slide.id));
            slides.add(slide);
        }
        // The slides array is written even when the item has no slideshows.
        prefs(activity).edit().putString(SLIDES, gson.toJson(slides)).commit();
    }

    private static void storeImage(String name, String id) {
        try {
            // A failed download or write is logged and skipped, so one missing image does not stop
            // the others or the bookmark save.
            ImageStorage.saveImage(name, HTTP.getByteArray(new URL(BookmarkDetailFragment.KURIR_BASE_URL + id)));
        } catch (Exception e) {
            Log.error(TAG, name + ": " + e);
        }
    }
}
