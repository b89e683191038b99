/*
 * Robolectric tests of reading articles. They cover opening the detail pager from a list row, how
 * the article web view routes tapped links, sharing from each kind of detail screen, and the topic
 * lists. Most tests go through openDetail, which taps front-page row 3 and leaves the pager at
 * index 2. The helpers detail and web pick a pager page by its position argument and reach its web
 * view. The shadows of that view and of the activity then report the last loaded URL, the headers
 * and the started intents.
 */
package com.zallanex.fuzo;

import static org.junit.Assert.*;
import static com.zallanex.fuzo.NavigationTest.shown;
import static standin.StartApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.zallanex.fuzo.core.AppUtils;
import com.zallanex.fuzo.fragments.*;
import com.zallanex.fuzo.rss.RssFeed;
import com.zallanex.fuzo.rss.RssItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /** The pager's page at that position. */
    static Fragment detail(Futurezone main, int position) {
        // Walks the child fragments of the screen returned by shown; every fragment there must
        // have arguments, or getInt throws on the first one without any.
        for (Fragment page : shown(main).getChildFragmentManager().getFragments()) {
            // Matches on the position_key argument, not on the order of the fragment list.
            if (page.getArguments().getInt("position_key") == position) {
                return page;
            }
        }
        // Null when no page has that position, so a chained web() call throws a
        // NullPointerException.
        return null;
    }

    static WebView web(Fragment fragment) {
        // getView is null until the fragment's view exists, so this only works on a page that has
        // been laid out.
        return fragment.getView().findViewById(R.id.detail_web_view);
    }

    /** Opens the pager on row 3 of the front page: the third article (b2b/artikel-3). */
    static Futurezone openDetail() throws Exception {
        Futurezone main = launch();
        // Row 3 holds the third article because row 1 of the front page is the ad row (see
        // StartTest): rows 0, 2 and 3 hold articles 1, 2 and 3.
        list(page(main, 0)).performItemClick(null, 3, 3);
        idle();
        return main;
    }

    @Test
    public void aRowOpensAPagerOfItsListsArticles() throws Exception {
        Futurezone main = openDetail();
        ViewPager pager = main.findViewById(R.id.detailpager);
        // The front page has 28 rows including the ad, and the pager gets the 27 articles without
        // it.
        assertEquals(27, main.getCurrentItems().size());
        // Row 3 becomes item index 2 once the ad row is left out.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("https://futurezone.at/b2b/artikel-3", shadowOf(web(detail(main, 2))).getLastLoadedUrl());
        // Each article load carries the X-Mobile-App header with the value Android.
        assertEquals("Android", shadowOf(web(detail(main, 2))).getLastAdditionalHttpHeaders().get("X-Mobile-App"));

        // Index 3 is article 4, loaded into the page whose position argument is 3.
        pager.setCurrentItem(3);
        idle();
        assertEquals("https://futurezone.at/b2b/artikel-4", shadowOf(web(detail(main, 3))).getLastLoadedUrl());
    }

    @Test
    public void inArticleLinksFollowTheirRules() throws Exception {
        Futurezone main = openDetail();
        WebView web = web(detail(main, 2));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // False leaves the load to the web view itself; a page on another search host and an
        // anchor within the same article both go that way.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.google.com/search?q=x"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://futurezone.at/b2b/artikel-3#comments"));
        assertNull(ShadowToast.getLatestToast());
        // The logout link is also left to the web view, and once the article's own link is handled
        // after it, the latest toast is the logout message.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://futurezone.at/user/logout"));
        client.shouldOverrideUrlLoading(web, "https://futurezone.at/b2b/artikel-3");
        assertEquals(main.getString(R.string.logout_message), ShadowToast.getTextOfLatestToast());

        // True means the client took the URL; an author page is then loaded by the client into the
        // same web view, again with the app header.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://futurezone.at/autor/redaktion"));
        assertEquals("https://futurezone.at/autor/redaktion", shadowOf(web).getLastLoadedUrl());
        assertEquals("Android", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Mobile-App"));

        assertTrue(client.shouldOverrideUrlLoading(web, "https://futurezone.at/science/artikel-9"));
        // Another article's link is taken too, but its load is only checked through await, so it
        // need not have reached the web view when the call returns.
        await(() -> "https://futurezone.at/science/artikel-9".equals(shadowOf(web).getLastLoadedUrl()));

        // A link to a foreign host goes out as an ACTION_VIEW intent for that URI instead of into
        // the web view.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/page"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/page"), view.getData());
        shadowOf(main.getApplication()).checkActivities(true); // no app handles the next link
        // checkActivities(true) makes Robolectric throw when no activity resolves a started
        // intent, so this returning true shows the client survives that failure.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:redaktion@news.example"));
    }

    private static Intent shared(Futurezone main) {
        // Takes the next started activity off the shadow's queue, so each share needs exactly one
        // call here; an extra call sees a later intent or null.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void everyDetailScreenSharesTitleTeaserAndLink() throws Exception {
        Futurezone main = openDetail();
        // Title, teaser and link of article 3, one per line.
        String text = "Cloud-Anbieter wächst stark\nFirmenkunden setzen auf Rechenzentren im Inland.\nhttps://futurezone.at/b2b/artikel-3";
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent send = shared(main);
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue("the lead image", new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

        // The same share asked of pager page 2 directly, not through the activity's menu.
        detail(main, 2).onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(text, shared(main).getStringExtra(Intent.EXTRA_TEXT));

        RssItem article = main.getCurrentItems().get(2);
        // The article openDetail showed is shown again as a one-item search result, a third route
        // to share from.
        main.showSearchResultDetailFragment(0, new ArrayList<RssItem>(Arrays.asList(article)));
        await(() -> shown(main).getView().findViewById(R.id.fragment_detail_real_view).getVisibility() == View.VISIBLE);
        shown(main).onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(text, shared(main).getStringExtra(Intent.EXTRA_TEXT));

        AppUtils.getInstance().addOrUpdatebookmark(article, main);
        // Bookmarking it and opening bookmark 0 gives a fourth route, the bookmark pager, whose
        // page 0 must share the same text.
        main.onRssItemBookmarkSelected(0, AppUtils.getInstance().getAllBookmarks(main));
        idle();
        detail(main, 0).onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(text, shared(main).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theSearchDetailSharesWithoutImageAndWaitsForItsFeed() throws Exception {
        Futurezone main = launch();
        // The article's own feed from the news server, as the search detail receives it.
        ArrayList<RssItem> article = new RssFeed().getFeed("https://futurezone.at/digital-life/artikel-24/xml/rssd");
        main.showSearchResultDetailFragment(0, article);
        await(() -> shown(main).getView().findViewById(R.id.fragment_detail_real_view).getVisibility() == View.VISIBLE);
        shown(main).onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent send = shared(main);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Zukunft im Alltag, Teil 4\n"));
        assertNull("no lead image", send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With the server stopped, the detail's feed request fails; the finally block restarts the
        // server so later tests still reach it.
        NewsServer.stop();
        try {
            main.showSearchResultDetailFragment(0, article);
            idle();
            shown(main).onOptionsItemSelected(new RoboMenuItem(R.id.action_share)); // before its feed came
            settle(); // the feed fails
            // Sharing before the feed came and then letting the failed load finish must start no
            // activity at all.
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            NewsServer.start();
        }
    }

    @Test
    public void topicsListTheirArticles() throws Exception {
        Futurezone main = launch();
        main.onNewFragment(TopicFragment.newInstance());
        await(() -> list(shown(main)) != null && list(shown(main)).getAdapter() != null);
        ListView topics = list(shown(main));
        List<String> titles = new ArrayList<String>();
        int privacy = -1;
        for (int i = 0; i < topics.getAdapter().getCount(); i++) {
            titles.add(((RssItem) topics.getAdapter().getItem(i)).getTitle());
            // Remembers the Datenschutz row, the last one if the title repeats; the containsAll
            // check below makes sure it was found before it is clicked.
            privacy = titles.get(i).equals("Datenschutz") ? i : privacy;
            View row = topics.getAdapter().getView(i, null, topics);
            // Each row is built with no recycled view; topic rows hide the bookmark button.
            assertEquals(View.GONE, row.findViewById(R.id.list_bookmark_button).getVisibility());
        }
        assertTrue(titles.containsAll(Arrays.asList("Datenschutz", "Spiele", "Start-ups")));

        topics.performItemClick(null, privacy, 0);
        await(() -> shown(main) instanceof SubtopicFragment && list(shown(main)).getAdapter() != null);
        // The Datenschutz subtopic lists articles 1 and 11 and has no ad row, so row 1 is article
        // 11.
        assertEquals(Arrays.asList("1", "11"), StartTest.articles(list(shown(main))));
        list(shown(main)).performItemClick(null, 1, 1);
        idle();
        // The pager opened from that list loads article 11 in its page at position 1.
        assertEquals("https://futurezone.at/meinung/artikel-11", shadowOf(web(detail(main, 1))).getLastLoadedUrl());
    }
}
