/*
 * Both tests launch the app, fetch feeds through RssFeed and use the AppUtils instance with the
 * activity as context.
 */
package com.zallanex.fuzo.core;

import static org.junit.Assert.*;
import static standin.StartApp.launch;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.rss.RssFeed;
import com.zallanex.fuzo.rss.RssItem;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bookmark store's rules, and the flags a fresh feed gets from it. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final AppUtils utils = AppUtils.getInstance();

    @Test
    public void theSameArticleIsUpdatedNotAddedAndOneOfSeveralDeleted() throws Exception {
        Futurezone main = launch();
        ArrayList<RssItem> articles = new RssFeed().getFeed("https://futurezone.at/desktop-ticker/xml/rssd");
        for (int i = 0; i < 3; i++) {
            utils.addOrUpdatebookmark(articles.get(i), main);
        }
        // A separately fetched copy of article 1, so the store cannot recognise it by object
        // identity.
        RssItem again = new RssFeed().getFeed("https://futurezone.at/desktop-ticker/xml/rssd").get(1);
        again.setUserComment("note");
        utils.addOrUpdatebookmark(again, main);
        ArrayList<RssItem> stored = utils.getAllBookmarks(main);
        // Adding that copy keeps the count at 3 and replaces index 1 in place, with a saved
        // bookmark date.
        assertEquals(3, stored.size());
        assertEquals("replaced in place", "note", stored.get(1).getUserComment());
        assertNotNull(stored.get(1).getSavedBookmarkDate());

        // Deleting the first leaves the other two in their original order.
        utils.deleteBookmark(articles.get(0), main);
        stored = utils.getAllBookmarks(main);
        assertEquals(2, stored.size());
        assertEquals(articles.get(1).getLink(), stored.get(0).getLink());
        assertEquals(articles.get(2).getLink(), stored.get(1).getLink());
    }

    @Test
    public void aFreshFeedComesFlaggedTopicsDoNot() throws Exception {
        Futurezone main = launch();
        utils.addOrUpdatebookmark(new RssFeed().getFeed("https://futurezone.at/produkte/xml/rssd").get(1), main);
        // The flags checked below come after Futurezone.bookmarks is set from the store.
        Futurezone.bookmarks = utils.getAllBookmarks(main);

        ArrayList<RssItem> feed = new RssFeed().getFeed("https://futurezone.at/produkte/xml/rssd");
        assertFalse(feed.get(0).isBookmark());
        assertTrue(feed.get(1).isBookmark());
        // A feed built with RssFeed(true), here the topics feed, flags none of its items.
        for (RssItem topic : new RssFeed(true).getFeed("https://news.example/powered/xml/rss-powered")) {
            assertFalse(topic.isBookmark());
        }
    }
}
