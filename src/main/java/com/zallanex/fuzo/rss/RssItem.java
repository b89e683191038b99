/*
 * Holds one feed entry: its parsed fields plus the user's own state, which is the bookmark flag, a
 * note and the saved date as text. The publication time is kept as epoch milliseconds, where 0
 * means no date, and is turned into text only when asked for, in one of two German-locale
 * patterns. Slideshow images gather in a list that is never null, and getSlides reduces them to
 * the distinct slideshow ids in the order they first appear.
 */
package com.zallanex.fuzo.rss;

import com.zallanex.fuzo.R;
import com.zallanex.fuzo.models.SlideshowImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One feed entry: an article (or a topic), with the bookmark state and the user's note.
 */
public class RssItem {

    /**
     * Carries only the address of the item's attached media, fixed when it is constructed.
     */
    public static class Enclosure {
        private String url;

        public Enclosure(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private String title;
    private String link;
    private String guid;
    private String description;
    private String shortDescription;
    private String author;
    /**
     * Epoch milliseconds; 0 stands for no date, and then both formatted getters return null.
     */
    private long pubDate;
    private String category;
    private int categoryColor;
    private Enclosure enclosure;
    private String mediaContent;
    /**
     * Starts empty so getSlides can loop without a null check; getSlideshowImages hands out this
     * same list, so callers fill it by adding to the returned object.
     */
    private ArrayList<SlideshowImage> slideshowImages = new ArrayList<SlideshowImage>();
    private boolean bookmark;
    private String userComment;
    /**
     * Kept as text exactly as the caller passes it; this class never parses or formats it.
     */
    private String savedBookmarkDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * The article's web address, as shared.
     */
    public String getUrl() {
        return link;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * The whole article as HTML.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setPubDate(Date pubDate) {
        // A null date is stored as 0, so later formatting yields null instead of throwing.
        this.pubDate = pubDate == null ? 0 : pubDate.getTime();
    }

    public String getPubDate() {
        // Day, month and four-digit year separated by dots, with no time.
        return format("dd.MM.yyyy");
    }

    public String getPubDateWithTime() {
        // The same date followed by a comma and the 24-hour time, as in the "erstellt am …, 08:00
        // Uhr" line the bookmark test expects.
        return format("dd.MM.yyyy, HH:mm");
    }

    private String format(String pattern) {
        // Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
        // threads; it uses the default time zone.
        return pubDate == 0 ? null : new SimpleDateFormat(pattern, Locale.GERMAN).format(new Date(pubDate));
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * A colour value, not a resource id.
     */
    public int getCategoryColor() {
        return categoryColor;
    }

    public void setCategoryColor(int categoryColor) {
        this.categoryColor = categoryColor;
    }

    public Enclosure getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(Enclosure enclosure) {
        this.enclosure = enclosure;
    }

    /**
     * The sponsor's image address, if the article has a sponsor.
     */
    public String getMediaContent() {
        return mediaContent;
    }

    public void setMediaContent(String mediaContent) {
        this.mediaContent = mediaContent;
    }

    /**
     * The ids of the article's slideshows.
     */
    public List<Integer> getSlides() {
        // Keeps the first occurrence of each parentId: images whose parents are 7, 7, 3 give [7,
        // 3]. contains compares the boxed ids with equals, so equal values match even when they
        // are different Integer objects.
        List<Integer> slides = new ArrayList<Integer>();
        for (SlideshowImage image : slideshowImages) {
            if (!slides.contains(image.parentId)) {
                slides.add(image.parentId);
            }
        }
        return slides;
    }

    public ArrayList<SlideshowImage> getSlideshowImages() {
        return slideshowImages;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * Returns the outline icon whatever the bookmark state; the caller picks between this one and
     * the filled one by checking isBookmark.
     */
    public int getBookmarkResource() {
        return R.drawable.bookmark;
    }

    public int getBookmarkResourceFilled() {
        return R.drawable.bookmark_filled;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    public String getSavedBookmarkDate() {
        return savedBookmarkDate;
    }

    public void setSavedBookmarkDate(String savedBookmarkDate) {
        this.savedBookmarkDate = savedBookmarkDate;
    }
}
