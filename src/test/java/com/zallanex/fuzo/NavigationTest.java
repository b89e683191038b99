/*
 * Tests moving through the Futurezone activity: swiping the category pager, pull to refresh, pages
 * that reload with new bookmarks when shown again, every drawer entry, the category sub-list, and
 * feeds that are merged or fail. shown() returns whatever fragment fills the content frame, and
 * the other test classes use it as well.
 */
package com.zallanex.fuzo;

import static org.junit.Assert.*;
import static com.zallanex.fuzo.StartTest.articles;
import static standin.StartApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zallanex.fuzo.adapters.DrawerExpandableItem;
import com.zallanex.fuzo.adapters.DrawerExpandableItem.DrawerItemType;
import com.zallanex.fuzo.core.AppUtils;
import com.zallanex.fuzo.fragments.*;
import com.zallanex.fuzo.rss.RssItem;
import com.zallanex.fuzo.utils.InterstitialAdMobDon;
import com.zallanex.fuzo.utils.InterstitialAdMobDonTest;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * The fragment currently in content_frame; null before any fragment has been added there.
     */
    static Fragment shown(Futurezone main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static DrawerExpandableItem drawerItem(Futurezone main, int group) {
        return (DrawerExpandableItem) ((ExpandableListView) main.findViewById(R.id.left_drawer)).getExpandableListAdapter().getGroup(group);
    }

    @Test
    public void swipingToACategoryLoadsItsSectionOnce() throws Exception {
        Futurezone main = launch();
        ViewPager pager = main.findViewById(R.id.pager);
        // Pager index 3 is Produkte, which is category child 2; pager indexes run one above child
        // indexes (Science: child 4, page 5).
        pager.setCurrentItem(3);
        await(() -> list(page(main, 3)) != null && list(page(main, 3)).getAdapter() != null);

        assertEquals(Arrays.asList("5", "ad", "6"), articles(list(page(main, 3))));
        assertEquals("Produkte", main.getActionBar().getTitle().toString());
        assertEquals(R.color.produkte_color, Futurezone.currentColor);
        assertEquals(2, main.currentSelecteCategoryPosition);
        // While a category page is shown, the Categories group (1) carries the active icon; once
        // the pager returns to index 0, group 0 carries it.
        assertEquals(R.drawable.menu_icon_active, drawerItem(main, 1).getDrawable());
        assertEquals(R.drawable.menu_icon, drawerItem(main, 0).getDrawable());
        InterstitialAdMobDon ads = InterstitialAdMobDon.getInstance(main);
        // Reaching Produkte prepares that category's interstitial ad unit.
        assertEquals("/1000001/fuzo_interstitial_products", InterstitialAdMobDonTest.unit(ads));

        pager.setCurrentItem(0);
        assertEquals(R.drawable.menu_icon_active, drawerItem(main, 0).getDrawable());
        pager.setCurrentItem(3);
        // Coming back right away leaves the unit unset, so no second interstitial is prepared.
        assertNull("within five minutes", InterstitialAdMobDonTest.unit(ads));
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        Futurezone main = launch();
        SwipeRefreshLayout swipe = page(main, 0).getView().findViewById(R.id.swiperefresh);
        ListAdapter before = list(page(main, 0)).getAdapter();
        // Reads SwipeRefreshLayout's private listener field by reflection so the refresh can be
        // started without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // A refresh installs a new adapter instance and clears the spinner; the reloaded page has
        // 28 rows.
        await(() -> list(page(main, 0)).getAdapter() != before);
        assertFalse(swipe.isRefreshing());
        assertEquals(28, list(page(main, 0)).getAdapter().getCount());
    }

    @Test
    public void pagesComingBackReloadWithNewBookmarks() throws Exception {
        Futurezone main = launch();
        // Keeps the row object so the test can later see that the page built new rows instead of
        // reusing this one.
        RssItem third = (RssItem) list(page(main, 0)).getAdapter().getItem(3);
        main.onNewFragment(TopicFragment.newInstance());
        idle();
        AppUtils.getInstance().addOrUpdatebookmark(third, main);
        Futurezone.bookmarks = AppUtils.getInstance().getAllBookmarks(main);
        main.getSupportFragmentManager().popBackStackImmediate();

        // When the page shows again it must rebuild its list from the feed, and the new row at 3
        // must carry the bookmark added in the meantime.
        await(() -> list(page(main, 0)) != null && list(page(main, 0)).getAdapter().getItem(3) != third);
        assertTrue(((RssItem) list(page(main, 0)).getAdapter().getItem(3)).isBookmark());
    }

    @Test
    public void drawerOpensEachScreenAndCloses() throws Exception {
        Futurezone main = launch();
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        String[] names = {"News", "Categories", "Topics", "Bookmarks", "Login", "Comments", "Imprint", "Contact", "Terms"};
        // null for Categories, because tapping that group expands it instead of opening a screen.
        Class<?>[] screens = {CategoriesFragment.class, null, TopicFragment.class, BookmarkFragment.class, WebLoginFragment.class,
                UserCommentsFragment.class, WebViewFragment.class, WebViewFragment.class, WebViewFragment.class};
        assertEquals(names.length, drawer.getExpandableListAdapter().getGroupCount());
        for (int g = 0; g < names.length; g++) {
            assertEquals(names[g], drawerItem(main, g).getName());
            if (screens[g] != null) {
                layout.openDrawer(GravityCompat.START, false);
                drawer.performItemClick(null, g, 0);
                // The drawer opens without animation; idling for a second runs the delayed
                // main-looper tasks, including the screen change.
                shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
                layout.computeScroll(); // a frame: the closing slide ends
                idle();
                assertEquals(screens[g], shown(main).getClass());
                assertFalse(layout.isDrawerOpen(GravityCompat.START));
            }
        }
        // The last one, Terms: its page with the app header, under its name.
        WebView web = main.findViewById(R.id.futurezone_web_view);
        assertEquals("https://futurezone.at/info/agb", shadowOf(web).getLastLoadedUrl());
        assertEquals("Android", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Mobile-App"));
        assertEquals("Terms", main.getActionBar().getTitle().toString());
        web.loadUrl("https://futurezone.at/info/impressum"); // the user follows a link
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // A pause and resume must keep the page the user followed, not reload the Terms address.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
        assertEquals("https://futurezone.at/info/impressum", shadowOf(web).getLastLoadedUrl());

        CookieManager.getInstance().setCookie("https://app.news.example/webview", "PHPSESSID=abc");
        // Calling the check with the session cookie set updates the drawer's login entry.
        main.checkForLoginCookie();
        assertEquals("Logout", drawerItem(main, 4).getName());
    }

    @Test
    public void categoriesExpandToTheTenPagesInOrder() throws Exception {
        Futurezone main = launch();
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        ExpandableListAdapter items = drawer.getExpandableListAdapter();
        drawer.performItemClick(null, 1, 0);
        idle();
        assertTrue(drawer.isGroupExpanded(1));
        List<String> children = new ArrayList<String>();
        for (int c = 0; c < items.getChildrenCount(1); c++) {
            children.add((String) items.getChild(1, c));
        }
        assertEquals(Arrays.asList("Netzpolitik", "B2B", "Produkte", "Digital Life", "Science", "Meinung", "Games", "Apps",
                "Community", "Start-ups"), children);

        // Child 4, Science, moves the pager to index 5 and sets the title.
        items.getChildView(1, 4, false, null, drawer).performClick();
        idle();
        assertEquals(5, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Science", main.getActionBar().getTitle().toString());
        // The selected category is bold, and the others have no typeface or a normal one.
        assertEquals(Typeface.BOLD, ((TextView) items.getChildView(1, 4, false, null, drawer)).getTypeface().getStyle());
        Typeface other = ((TextView) items.getChildView(1, 3, false, null, drawer)).getTypeface();
        assertTrue(other == null || other.getStyle() == Typeface.NORMAL);
    }

    @Test
    public void twoFeedsMergeAndAFailedFeedShowsNoContent() throws Exception {
        Futurezone main = launch();
        // The second feed is longer than its share: after the first's two, it follows whole.
        main.onNewFragment(RssFragment.newInstance("Produkte", "https://futurezone.at/produkte/xml/rssd",
                "https://futurezone.at/desktop-ticker/xml/rssd"));
        await(() -> list(shown(main)) != null && list(shown(main)).getAdapter() != null);
        // The merged list should be 5, ad, 6 from the first feed, then items 1 to 24 of the
        // second, 27 rows in all.
        List<String> expected = new ArrayList<String>(Arrays.asList("5", "ad", "6"));
        for (int i = 1; i <= 24; i++) {
            expected.add(String.valueOf(i));
        }
        assertEquals(expected, articles(list(shown(main))));

        main.onNewFragment(RssFragment.newInstance("Nothing", "https://futurezone.at/nothing/xml/rssd"));
        // A feed that fails and a feed with no items both end with the no-content view shown.
        await(() -> shown(main).getView() != null && shown(main).getView().findViewById(R.id.no_content).getVisibility() == View.VISIBLE);
        main.onNewFragment(RssFragment.newInstance("Archiv", "https://futurezone.at/thema/archiv/xml/rssd")); // a feed with no items
        await(() -> shown(main).getView() != null && shown(main).getView().findViewById(R.id.no_content).getVisibility() == View.VISIBLE);
    }
}
