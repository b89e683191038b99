/*
 * Tests bookmarking end to end in the Futurezone activity under Robolectric, with articles served
 * by NewsServer. It covers toggling from a feed row and from the detail screen, bookmarks kept
 * when the activity is launched again, the bookmark list's rows with delete and open, reading a
 * saved article with its images while the server is stopped, and saving a note from a
 * search-result detail. The stored bookmarks are read through AppUtils and reduced by saved() to
 * the numbers that end their links. Tests that write bookmarks directly then reassign the static
 * Futurezone.bookmarks from the store, so that screens built afterwards see them.
 */
package com.zallanex.fuzo;

import static org.junit.Assert.*;
import static com.zallanex.fuzo.NavigationTest.shown;
import static com.zallanex.fuzo.ReadingTest.*;
import static standin.StartApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallanex.fuzo.core.AppUtils;
import com.zallanex.fuzo.fragments.*;
import com.zallanex.fuzo.rss.RssFeed;
import com.zallanex.fuzo.rss.RssItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /**
     * Reads, through Robolectric's shadow, the resource id the button's drawable was created from,
     * so icons can be compared against R.drawable ids.
     */
    private static int icon(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    private static String saved(Futurezone main) {
        StringBuilder links = new StringBuilder();
        for (RssItem bookmark : AppUtils.getInstance().getAllBookmarks(main)) {
            // Keeps the text after the last '-' of each link, so ".../artikel-9" gives "9"; the
            // numbers are joined by spaces and trimmed, so an empty store gives "".
            links.append(bookmark.getLink().substring(bookmark.getLink().lastIndexOf('-') + 1)).append(' ');
        }
        return links.toString().trim();
    }

    private static ListView bookmarkList(Futurezone main) {
        // Puts a new bookmark list in place of the shown screen and runs the pending main-looper
        // work before its list is read.
        main.onNewFragment(BookmarkFragment.newInstance());
        idle();
        return list(shown(main));
    }

    @Test
    public void aFeedRowTogglesItsBookmarkKeptAcrossRestarts() throws Exception {
        Futurezone main = launch();
        ListView list = list(page(main, 0));
        // A null convertView makes the adapter build a fresh row for position 0.
        View button = list.getAdapter().getView(0, null, list).findViewById(R.id.list_bookmark_button);
        assertEquals(R.drawable.bookmark, icon(button));
        button.performClick();
        assertEquals(R.drawable.bookmark_filled, icon(button));
        assertEquals(main.getString(R.string.bookmark_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("1", saved(main));

        // A second launch must load the one saved bookmark into the static Futurezone.bookmarks
        // and mark the matching feed row as bookmarked.
        Futurezone restarted = launch();
        assertEquals(1, Futurezone.bookmarks.size());
        list = list(page(restarted, 0));
        assertTrue(((RssItem) list.getAdapter().getItem(0)).isBookmark());
        // Only row 0 was toggled, so row 2 must stay unmarked.
        assertFalse(((RssItem) list.getAdapter().getItem(2)).isBookmark());
        button = list.getAdapter().getView(0, null, list).findViewById(R.id.list_bookmark_button);
        button.performClick();
        assertEquals(R.drawable.bookmark, icon(button));
        assertEquals(main.getString(R.string.bookmark_toast_remove), ShadowToast.getTextOfLatestToast());
        // Removing the bookmark in the relaunched activity clears it from the store as well.
        assertEquals("", saved(restarted));
    }

    @Test
    public void theDetailScreenTogglesItsBookmark() throws Exception {
        Futurezone main = openDetail();
        WebView web = web(detail(main, 2));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://futurezone.at/science/artikel-9"); // a link to another article
        await(() -> "https://futurezone.at/science/artikel-9".equals(shadowOf(web).getLastLoadedUrl()));
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://futurezone.at/science/artikel-9"); // the page has loaded
        View button = detail(main, 2).getView().findViewById(R.id.detail_bookmark_button_icon);
        // onPageFinished has been called for the followed link, after which the bookmark button
        // must be visible.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(R.drawable.bookmark, icon(button));

        button.performClick();
        assertEquals(R.drawable.bookmark_filled, icon(button));
        assertEquals(main.getString(R.string.bookmark_toast), ShadowToast.getTextOfLatestToast());
        // The stored bookmark is article 9, the page the web view followed to, not the item the
        // detail screen opened with.
        assertEquals("9", saved(main));
        button.performClick();
        assertEquals(R.drawable.bookmark, icon(button));
        assertEquals(main.getString(R.string.bookmark_toast_remove), ShadowToast.getTextOfLatestToast());
        assertEquals("", saved(main));
    }

    @Test
    public void theBookmarkListShowsDeletesAndOpens() throws Exception {
        Futurezone main = launch();
        // The feed is fetched directly, and both of its articles are written to the store as
        // bookmarks.
        ArrayList<RssItem> articles = new RssFeed().getFeed("https://futurezone.at/produkte/xml/rssd");
        for (RssItem article : articles) {
            article.setBookmark(true);
            // Only the article whose link ends in -6 gets a note and a description with no
            // paragraph; the others have no note.
            article.setUserComment(article.getLink().endsWith("-6") ? "lesen" : null);
            article.setDescription(article.getLink().endsWith("-6") ? "Ein Text ohne Absatz" : article.getDescription());
            AppUtils.getInstance().addOrUpdatebookmark(article, main);
        }
        Futurezone.bookmarks = AppUtils.getInstance().getAllBookmarks(main);
        ListView list = bookmarkList(main);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // The row's colour bar uses the Produkte category colour.
        assertEquals(main.getResources().getColor(R.color.produkte_color), ((ColorDrawable) first.findViewById(R.id.color_bar).getBackground()).getColor());
        assertTrue(((TextView) first.findViewById(R.id.list_saved_bookmark_date)).getText().toString().startsWith("Gespeichert am "));
        assertEquals(View.VISIBLE, first.findViewById(R.id.list_item_delete_bookmark).getVisibility());
        // The note marker is hidden for the first row, which has no note, and shown for the
        // second, the -6 article with its note.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.bookmark_notice).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.bookmark_notice).getVisibility());

        // Position 1 with no view opens the second bookmark, and the detail pager must then show
        // index 1.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.detailpager)).getCurrentItem());
        assertTrue(shown(main).getChildFragmentManager().getFragments().get(0) instanceof BookmarkDetailFragment);
        main.getSupportFragmentManager().popBackStackImmediate();

        list = list(shown(main));
        // Deleting row 0 leaves only the -6 article, in both the adapter and the store.
        list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_delete_bookmark).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("6", saved(main));

        AppUtils.getInstance().addOrUpdatebookmark(articles.get(0), main);
        Futurezone.bookmarks = AppUtils.getInstance().getAllBookmarks(main);
        shown(main).setUserVisibleHint(true); // shown again, as a pager shows its page
        // After the re-add and the visibility hint, the same list's adapter must count two rows
        // again.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aSavedArticleReadsOfflineWithItsImages() throws Exception {
        Futurezone main = launch();
        ListView feed = list(page(main, 0));
        feed.getAdapter().getView(0, null, feed).findViewById(R.id.list_bookmark_button).performClick();
        ListView list = bookmarkList(main);
        // With the server stopped, the detail can only be built from what was stored when the
        // bookmark was saved; finally restarts it so later tests can reach it.
        NewsServer.stop();
        try {
            list.performItemClick(null, 0, 0);
            // Waits until the web view was given HTML through loadDataWithBaseURL and that HTML
            // contains the galleria-0 slideshow.
            await(() -> detail(main, 0) != null && shadowOf(web(detail(main, 0))).getLastLoadDataWithBaseURL() != null
                    && shadowOf(web(detail(main, 0))).getLastLoadDataWithBaseURL().data.contains("galleria-0"));
            String html = shadowOf(web(detail(main, 0))).getLastLoadDataWithBaseURL().data;
            assertTrue(html.contains("<h2>Neues Gesetz zur Datenspeicherung</h2>"));
            assertTrue(html.contains("<strong>Der Nationalrat beschließt strengere Regeln.</strong>"));
            assertTrue(html.contains("<small>Redaktion, erstellt am 16.12.2026, 08:00 Uhr</small>"));
            assertTrue(html.matches("(?s).*<body><img src='file://[^']*/aquery/persistent/.*"));
            assertTrue(html.matches("(?s).*<img class='inline-img' src='file://[^']*/img_901.jpg'>.*"));
            // Both slideshow images appear in order, each a local file with its photo credit as
            // the title.
            assertTrue(html.matches("(?s).*<img title=\"Foto: APA\" src=\"file://[^\"]*/77_771.jpg\">\n<img title=\"Foto: Reuters\" src=\"file://[^\"]*/77_772.jpg\">.*"));
            assertTrue(html.contains(".galleria-0{ width: 100%; height: 250px;"));
            // Opening each asset shows that the scripts the page needs are packaged; open throws
            // if one is missing.
            for (String script : Arrays.asList("jquery.js", "galleria/galleria-1.4.2.js", "galleria/themes/classic/galleria.classic.js")) {
                main.getAssets().open(script).close();
            }

            shadowOf(web(detail(main, 0))).getWebViewClient().onPageFinished(web(detail(main, 0)), "file:///android_asset/");
            // Removing the bookmark from this detail empties the store while the bookmark list
            // stays the shown screen.
            detail(main, 0).getView().findViewById(R.id.detail_bookmark_button_icon).performClick();
            assertEquals("", saved(main));
            assertTrue(shown(main) instanceof BookmarkFragment);
        } finally {
            NewsServer.start();
        }
    }

    @Test
    public void aSearchDetailSavesANoteWithTheBookmark() throws Exception {
        Futurezone main = launch();
        ArrayList<RssItem> article = new RssFeed().getFeed("https://futurezone.at/science/artikel-9/xml/rssd");
        main.showSearchResultDetailFragment(0, article);
        await(() -> shown(main).getView().findViewById(R.id.fragment_detail_real_view).getVisibility() == View.VISIBLE);
        View form = shown(main).getView().findViewById(R.id.detail_comment_form);
        // The note form stays hidden until the bookmark button is tapped.
        assertEquals(View.GONE, form.getVisibility());
        shown(main).getView().findViewById(R.id.detail_bookmark_button).performClick();
        assertEquals(View.VISIBLE, form.getVisibility());
        ((EditText) shown(main).getView().findViewById(R.id.detail_comment_edit_text)).setText("später lesen");
        shown(main).getView().findViewById(R.id.detail_comment_save_button).performClick();
        assertEquals("später lesen", AppUtils.getInstance().getAllBookmarks(main).get(0).getUserComment());

        ListView list = bookmarkList(main);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.bookmark_notice).getVisibility());

        main.showSearchResultDetailFragment(0, article);
        await(() -> shown(main).getView().findViewById(R.id.fragment_detail_real_view).getVisibility() == View.VISIBLE);
        // Opening the same article again hides the bookmark button and fills the form with the
        // stored note.
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.detail_bookmark_button).getVisibility());
        assertEquals("später lesen", ((EditText) shown(main).getView().findViewById(R.id.detail_comment_edit_text)).getText().toString());
    }
}
