/*
 * Hosts the app's one content container and the navigation drawer beside it. onCreate publishes
 * the activity through static fields, loads the saved bookmarks, builds the drawer groups in a
 * fixed order and shows the news list. Drawer clicks, search submissions and the list screens'
 * callbacks all end in onNewFragment, which swaps the container's fragment. Before the article
 * pager opens, the chosen list is left in currentItems, readable through getCurrentItems. The
 * login state is read from the web view's cookie store and mirrored in the drawer's login label,
 * and the active drawer icon follows the last screen picked.
 */
package com.zallanex.fuzo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import com.zallanex.fuzo.adapters.DrawerExpandableItem;
import com.zallanex.fuzo.adapters.DrawerExpandableItem.DrawerItemType;
import com.zallanex.fuzo.adapters.DrawerMenuListAdpater;
import com.zallanex.fuzo.core.AppUtils;
import com.zallanex.fuzo.core.OnNewFragmentListener;
import com.zallanex.fuzo.core.OnShareItem;
import com.zallanex.fuzo.fragments.BookmarkFragment;
import com.zallanex.fuzo.fragments.CategoriesFragment;
import com.zallanex.fuzo.fragments.DetailViewPagerFragment;
import com.zallanex.fuzo.fragments.SearchResultFragment;
import com.zallanex.fuzo.fragments.SimpleDetailFragment;
import com.zallanex.fuzo.fragments.SubtopicFragment;
import com.zallanex.fuzo.fragments.TopicFragment;
import com.zallanex.fuzo.fragments.UserCommentsFragment;
import com.zallanex.fuzo.fragments.WebLoginFragment;
import com.zallanex.fuzo.fragments.WebViewFragment;
import com.zallanex.fuzo.rss.RssItem;

import java.io.File;
import java.util.ArrayList;

/**
 * The main screen: a drawer beside one fragment container, the search action, sharing, and the
 * hand-offs from the lists to the detail screens.
 */
public class Futurezone extends FragmentActivity implements OnNewFragmentListener, OnShareItem {

    /**
     * checkForLoginCookie consults only the cookies stored for this address.
     */
    private static final String LOGIN_URL = "https://app.news.example/webview";

    /**
     * Set in onCreate and read statically elsewhere, for example by AppUtils.getActivity and by
     * RssFeed's bookmark flagging; null until the first onCreate.
     */
    public static Futurezone instance;
    public static Activity activity;
    /**
     * Loaded once in onCreate; setIsBookmarkFlag compares against this copy, not against the
     * preferences.
     */
    public static ArrayList<RssItem> bookmarks;
    public static String currentTitle;
    public static int currentColor;

    /**
     * The drawer child shown bold: the category page minus one, -1 for none.
     */
    public int currentSelecteCategoryPosition = -1;
    /**
     * The list last handed to the article pager; showDetailFragment and onRssItemBookmarkSelected
     * set it because DetailViewPagerFragment.newInstance receives only a position.
     */
    public ArrayList<RssItem> currentItems;

    /**
     * Group positions in the drawer are indexes into this list, so the add order in onCreate is
     * the drawer order.
     */
    private final ArrayList<DrawerExpandableItem> drawerItems = new ArrayList<DrawerExpandableItem>();
    private DrawerMenuListAdpater drawerAdapter;
    private DrawerLayout drawerLayout;
    /**
     * Kept so isUserLoggedIn can relabel it between login and logout.
     */
    private DrawerExpandableItem loginItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both statics must be set before AppUtils.getInstance runs below, since it reads this
        // activity to find the screen size class.
        instance = this;
        activity = this;
        setContentView(R.layout.activity_futurezone);
        bookmarks = AppUtils.getInstance().getAllBookmarks(this);

        addDrawerItem(R.string.menu_news, null, DrawerItemType.NEWS);
        // The ten children are in the same order as RssFeed's category table.
        addDrawerItem(R.string.menu_categories, null, DrawerItemType.CATEGORIES).setChildren(new String[] {
                getString(R.string.category_netzpolitik), getString(R.string.category_b2b),
                getString(R.string.category_produkte), getString(R.string.category_digital_life),
                getString(R.string.category_science), getString(R.string.category_meinung),
                getString(R.string.category_games), getString(R.string.category_apps),
                getString(R.string.category_community), getString(R.string.category_start_ups)});
        addDrawerItem(R.string.menu_topics, null, DrawerItemType.TOPICS);
        addDrawerItem(R.string.menu_bookmarks, null, DrawerItemType.BOOKMARKS);
        loginItem = addDrawerItem(R.string.menu_login, null, DrawerItemType.LOGIN);
        addDrawerItem(R.string.menu_comments, null, DrawerItemType.COMMENTS);
        // A non-null url makes an info item, which opens in the web view.
        addDrawerItem(R.string.menu_imprint, "https://futurezone.at/info/impressum", DrawerItemType.IMPRINT);
        addDrawerItem(R.string.menu_contact, "https://futurezone.at/info/kontakt", DrawerItemType.CONTACT);
        addDrawerItem(R.string.menu_terms, "https://futurezone.at/info/agb", DrawerItemType.GTC);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ExpandableListView drawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        drawerAdapter = new DrawerMenuListAdpater(this, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        // Group clicks go to onDrawerItemClick with the item at that position, and its return
        // value decides whether the list still expands the group.
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return onDrawerItemClick(drawerItems.get(groupPosition));
            }
        });
        // The up arrow serves as the drawer toggle; see onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only after drawerAdapter and loginItem exist, because isUserLoggedIn relabels the
        // item and refreshes the adapter.
        checkForLoginCookie();
        setMenuIconActive(DrawerItemType.NEWS);
        // On recreation the fragment manager restores the last fragment, so the news list is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            onNewFragment(CategoriesFragment.newInstance(0));
        }
    }

    /**
     * Main items are black (shown bold) with an icon; info pages grey without one.
     */
    private DrawerExpandableItem addDrawerItem(int name, String url, DrawerItemType type) {
        boolean info = url != null;
        DrawerExpandableItem item = new DrawerExpandableItem(info ? DrawerExpandableItem.NO_DRAWABLE_DEFINED : R.drawable.menu_icon,
                getString(name), url, getResources().getColor(info ? R.color.menu_item_info : R.color.menu_item_main), type);
        drawerItems.add(item);
        return item;
    }

    /**
     * Opens the item's screen; Categories only expands to its children.
     */
    private boolean onDrawerItemClick(DrawerExpandableItem item) {
        // Returning false hands the click back to the list, which then expands or collapses the
        // group; true means the click was handled here.
        switch (item.getItemType()) {
            case CATEGORIES:
                // Only Categories returns false, so its children show while the screen, title and
                // icon stay as they were.
                return false;
            case NEWS:
                // Clears the bold category child, since the news list belongs to no category.
                currentSelecteCategoryPosition = -1;
                onNewFragment(CategoriesFragment.newInstance(0));
                break;
            case TOPICS:
                onNewFragment(TopicFragment.newInstance());
                break;
            case BOOKMARKS:
                onNewFragment(BookmarkFragment.newInstance());
                break;
            case LOGIN:
                onNewFragment(WebLoginFragment.newInstance());
                break;
            case COMMENTS:
                onNewFragment(UserCommentsFragment.newInstance());
                break;
            // Imprint, contact and terms: the item's url opens in the web view, titled with the
            // item's name.
            default:
                onNewFragment(WebViewFragment.newInstance(item.getUrl(), item.getName()));
        }
        // Every handled item sets the title, moves the active icon and closes the drawer.
        getActionBar().setTitle(item.getName());
        setMenuIconActive(item.getItemType());
        closeDrawer();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.futurezone_search_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        ((SearchView) searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Collapsing first closes the search field before the results replace the current
                // screen.
                searchItem.collapseActionView();
                onNewFragment(SearchResultFragment.newInstance(query));
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer when it is closed and closes it when it is open.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                closeDrawer();
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the fragment in the container; every screen after the first can be left with back.
     */
    @Override
    public void onNewFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction().replace(R.id.content_frame, fragment);
        // The first fragment, added to an empty container, stays off the back stack, so back from
        // it leaves the activity instead of showing an empty frame.
        if (manager.findFragmentById(R.id.content_frame) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void share(String text, File image, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
            intent.setType("image/*");
        }
        // The chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    public ArrayList<RssItem> getCurrentItems() {
        return currentItems;
    }

    /**
     * From a feed list: the pager gets the list's articles, without the ad row's placeholder.
     */
    public void onRssItemSelected(int position, ArrayList<RssItem> items) {
        // Example: items [A, ad row with null link, B] and position 2; at i = 2 articles holds
        // only A, so selected is 1 and the pager opens on B.
        ArrayList<RssItem> articles = new ArrayList<RssItem>();
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            // The index is taken before the item is added, so it is the selected item's place in
            // the filtered list.
            if (i == position) {
                selected = articles.size();
            }
            if (items.get(i).getLink() != null) {
                articles.add(items.get(i));
            }
        }
        showDetailFragment(selected, articles);
    }

    public void onRssItemBookmarkSelected(int position, ArrayList<RssItem> items) {
        // Bookmarks are passed as they are, with no link-less rows dropped.
        currentItems = items;
        onNewFragment(DetailViewPagerFragment.newInstance(position, true));
    }

    public void showDetailFragment(int position, ArrayList<RssItem> items) {
        currentItems = items;
        onNewFragment(DetailViewPagerFragment.newInstance(position));
    }

    /**
     * Opens the article of a downloaded feed in the native detail screen.
     */
    public void showSearchResultDetailFragment(int position, ArrayList<RssItem> items) {
        // Nothing opens for a null list or for a position past its end.
        if (items != null && position < items.size()) {
            // Example: an item whose link is L opens the document at L followed by /xml/rssd.
            onNewFragment(SimpleDetailFragment.newInstance(items.get(position).getLink() + "/xml/rssd"));
        }
    }

    public void showSubtopicFragment(String url) {
        onNewFragment(SubtopicFragment.newInstance(url));
    }

    /**
     * Marks each item that is saved as a bookmark (same link) and unmarks the others.
     */
    public ArrayList<RssItem> setIsBookmarkFlag(ArrayList<RssItem> items) {
        for (RssItem item : items) {
            // A null bookmark list leaves every item unmarked; matching is by link, through
            // AppUtils.indexOf.
            item.setBookmark(bookmarks != null && AppUtils.indexOf(bookmarks, item) >= 0);
        }
        return items;
    }

    /**
     * The login page's PHPSESSID cookie with a value means logged in.
     */
    public boolean checkForLoginCookie() {
        boolean loggedIn = false;
        // The cookie string holds name=value pairs separated by semicolons, or is null when none
        // are stored.
        String cookies = CookieManager.getInstance().getCookie(LOGIN_URL);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] keyValue = cookie.split("=");
                // For a pair name=abc with the relevant name, keyValue is [name, abc] and it
                // counts; name= splits into one element only, so the length check rejects it. The
                // |= keeps a match from an earlier pair.
                loggedIn |= keyValue[0].trim().equals(WebLoginFragment.RELEVANT_COOKIE_NAME) && keyValue.length > 1 && !keyValue[1].isEmpty();
            }
        }
        // The drawer label is refreshed on every check.
        isUserLoggedIn(loggedIn);
        return loggedIn;
    }

    public void isUserLoggedIn(boolean loggedIn) {
        loginItem.setName(getString(loggedIn ? R.string.menu_logout : R.string.menu_login));
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * The item's icon turns active, every other icon normal.
     */
    public void setMenuIconActive(DrawerItemType type) {
        for (DrawerExpandableItem item : drawerItems) {
            // Items built without an icon, the info pages, stay without one.
            if (item.getDrawable() != DrawerExpandableItem.NO_DRAWABLE_DEFINED) {
                item.setDrawable(item.getItemType() == type ? R.drawable.menu_icon_active : R.drawable.menu_icon);
            }
        }
        // Without this the drawer would keep drawing the old icons.
        drawerAdapter.notifyDataSetChanged();
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }
}
