/*
 * Downloads an RSS document, parses it with the platform DOM parser and maps each item element to
 * an RssItem field by field. The category text picks the item's color from two parallel tables,
 * slideshow images are collected with their slideshow's id, and an article feed's items are then
 * flagged against the bookmarks held by Futurezone.instance. Any exception during the download or
 * parsing abandons the whole feed.
 */
package com.zallanex.fuzo.rss;

import android.content.res.Resources;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.AppUtils;
import com.zallanex.fuzo.models.SlideshowImage;
import com.veldatro.android.lib.utils.HTTP;
import com.veldatro.android.lib.utils.Log;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Downloads an RSS feed into RssItems: title, link, guid, description (the teaser),
 * content:encoded (the article), author, category, pubDate, enclosure (lead image), media:content
 * (sponsor image) and slideshow elements (id, with image elements of id and copyright).
 */
public class RssFeed {

    private static final String TAG = RssFeed.class.getSimpleName();

    /**
     * CATEGORIES[i] and COLORS[i] belong together, so both tables must keep the same order and
     * length.
     */
    private static final int[] CATEGORIES = {R.string.category_netzpolitik, R.string.category_b2b,
            R.string.category_produkte, R.string.category_digital_life, R.string.category_science,
            R.string.category_meinung, R.string.category_games, R.string.category_apps,
            R.string.category_community, R.string.category_start_ups};
    private static final int[] COLORS = {R.color.netzpolitik_color, R.color.b2b_color,
            R.color.produkte_color, R.color.digital_life_color, R.color.science_color,
            R.color.meinung_color, R.color.games_color, R.color.app_color,
            R.color.community_color, R.color.start_ups_color};

    private final boolean isTopicFeed;

    /**
     * An article feed whose items come flagged against the saved bookmarks.
     */
    public RssFeed() {
        this(false);
    }

    /**
     * A topics feed lists topics, not articles: its items are never flagged as bookmarks.
     */
    public RssFeed(boolean isTopicFeed) {
        this.isTopicFeed = isTopicFeed;
    }

    /**
     * Returns null when the feed cannot be downloaded or read.
     */
    public ArrayList<RssItem> getFeed(String url) {
        try {
            // The default factory is not namespace-aware, so prefixed names such as
            // content:encoded and media:content are matched literally as written.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(HTTP.getBufferedStream(new URL(url))).getElementsByTagName("item");
            ArrayList<RssItem> items = new ArrayList<RssItem>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                RssItem item = new RssItem();
                item.setTitle(text(element, "title"));
                item.setLink(text(element, "link"));
                // Without a guid the link serves as the guid.
                item.setGuid(text(element, "guid") != null ? text(element, "guid") : item.getLink());
                item.setShortDescription(text(element, "description"));
                item.setDescription(text(element, "content:encoded"));
                item.setAuthor(text(element, "author"));
                item.setCategory(text(element, "category"));
                // A category whose text equals the string of R.string.category_games, ignoring
                // case, gets R.color.games_color; an unknown or missing category gets the default
                // color.
                item.setCategoryColor(colorOf(item.getCategory()));
                if (text(element, "pubDate") != null) {
                    // Locale.US keeps English day and month names parseable on any device
                    // language; a date that fails to parse throws and drops the whole feed.
                    item.setPubDate(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text(element, "pubDate")));
                }
                if (first(element, "enclosure") != null) {
                    // Only the url attribute of the first enclosure is used.
                    item.setEnclosure(new RssItem.Enclosure(first(element, "enclosure").getAttribute("url")));
                }
                if (first(element, "media:content") != null) {
                    item.setMediaContent(first(element, "media:content").getAttribute("url"));
                }
                NodeList slideshows = element.getElementsByTagName("slideshow");
                for (int s = 0; s < slideshows.getLength(); s++) {
                    Element slideshow = (Element) slideshows.item(s);
                    // getElementsByTagName searches all descendants, so every image element inside
                    // a slideshow is taken.
                    NodeList images = slideshow.getElementsByTagName("image");
                    for (int m = 0; m < images.getLength(); m++) {
                        Element image = (Element) images.item(m);
                        // Each image carries its slideshow's id as parentId; a non-numeric id
                        // throws and drops the feed.
                        item.getSlideshowImages().add(new SlideshowImage(Integer.parseInt(slideshow.getAttribute("id")),
                                Integer.parseInt(image.getAttribute("id")), image.getAttribute("copyright")));
                    }
                }
                items.add(item);
            }
            // Bookmark flagging needs Futurezone.instance, which its onCreate sets.
            return isTopicFeed ? items : Futurezone.instance.setIsBookmarkFlag(items);
        } catch (Exception e) {
            Log.error(TAG, url + ": " + e);
            return null;
        }
    }

    private static Element first(Element parent, String tag) {
        // Gives null when the tag is absent, since item(0) of an empty NodeList is null.
        return (Element) parent.getElementsByTagName(tag).item(0);
    }

    private static String text(Element parent, String tag) {
        Element element = first(parent, tag);
        // Trimming removes the whitespace around the text content.
        return element == null ? null : element.getTextContent().trim();
    }

    private static int colorOf(String category) {
        // Needs a running Futurezone to supply the resources.
        Resources res = AppUtils.getActivity().getResources();
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (res.getString(CATEGORIES[i]).equalsIgnoreCase(category)) {
                return res.getColor(COLORS[i]);
            }
        }
        return res.getColor(R.color.default_fz_color);
    }
}
