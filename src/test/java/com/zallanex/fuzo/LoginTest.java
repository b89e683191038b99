/*
 * Tests login in the Futurezone activity. The web login screen loads LOGIN_URL with an
 * X-Mobile-App header, and the user counts as logged in only when the cookie store holds a
 * PHPSESSID with a non-empty value for that address. Once logged in, the action bar title and
 * drawer entry 4 read "Logout" and the categories screen comes back. The tests also cover links on
 * the comments page and the native sign-in form, which saves TOKEN and USER in the activity's
 * preferences.
 */
package com.zallanex.fuzo;

import static org.junit.Assert.*;
import static com.zallanex.fuzo.NavigationTest.shown;
import static standin.StartApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zallanex.fuzo.adapters.DrawerExpandableItem;
import com.zallanex.fuzo.fragments.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Both the page the login screen loads and the address whose cookies the login check reads.
     */
    private static final String LOGIN_URL = "https://app.news.example/webview";

    private static String loginItem(Futurezone main) {
        // Group 4 is the login entry, and its name shows the current login state.
        return ((DrawerExpandableItem) ((ExpandableListView) main.findViewById(R.id.left_drawer)).getExpandableListAdapter().getGroup(4)).getName();
    }

    @Test
    public void webLoginMarksTheUserAndReopensTheNews() throws Exception {
        Futurezone main = launch();
        ((ExpandableListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
        idle();
        assertTrue(shown(main) instanceof WebLoginFragment);
        WebView web = main.findViewById(R.id.login_webview);
        assertEquals(LOGIN_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("Android", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Mobile-App"));

        CookieManager.getInstance().setCookie(LOGIN_URL, "lang=de");
        shadowOf(web).getWebViewClient().onPageFinished(web, LOGIN_URL); // not logged in: the session is incomplete
        assertFalse(((WebLoginFragment) shown(main)).checkForLoginCookie());
        assertEquals("Login", main.getActionBar().getTitle().toString());
        assertEquals("Login", loginItem(main));

        CookieManager.getInstance().setCookie(LOGIN_URL, "PHPSESSID=s3cr3t"); // the page logs the user in
        // The check itself switches the title to "Logout"; the return to the categories screen
        // happens later and is awaited.
        assertTrue(((WebLoginFragment) shown(main)).checkForLoginCookie());
        assertEquals("Logout", main.getActionBar().getTitle().toString());
        await(() -> shown(main) instanceof CategoriesFragment);
        assertEquals("Logout", loginItem(main));
        assertTrue(main.checkForLoginCookie());
    }

    @Test
    public void theCookieCheckNeedsASessionWithAValue() throws Exception {
        Futurezone main = launch();
        assertFalse("no cookie", main.checkForLoginCookie());
        CookieManager.getInstance().setCookie(LOGIN_URL, "PHPSESSID=");
        CookieManager.getInstance().setCookie(LOGIN_URL, "other=1");
        // A PHPSESSID with an empty value, even alongside other cookies, does not count as logged
        // in.
        assertFalse("an empty session", main.checkForLoginCookie());
        assertEquals("Login", loginItem(main));
        CookieManager.getInstance().setCookie(LOGIN_URL, "PHPSESSID=abc");
        assertTrue(main.checkForLoginCookie());
        assertEquals("Logout", loginItem(main));
    }

    @Test
    public void aCommentsLinkOpensItsArticle() throws Exception {
        Futurezone main = launch();
        ((ExpandableListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 0);
        idle();
        WebView web = main.findViewById(R.id.user_comments_webview);
        assertEquals("https://app.news.example/webview/usercomments", shadowOf(web).getLastLoadedUrl());
        // The article link is tapped and the screen is left at once; when the pending work
        // settles, the categories screen must still be the one shown.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://futurezone.at/b2b/artikel-3");
        main.getSupportFragmentManager().popBackStackImmediate(); // left before the article came
        settle();
        assertTrue(shown(main) instanceof CategoriesFragment);

        ((ExpandableListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 0);
        idle();
        WebView comments = main.findViewById(R.id.user_comments_webview);
        // The client returns true, so it handles the link itself rather than letting the web view
        // load it, and the article opens in a SimpleDetailFragment.
        assertTrue(shadowOf(comments).getWebViewClient().shouldOverrideUrlLoading(comments, "https://futurezone.at/science/artikel-9"));
        await(() -> shown(main) instanceof SimpleDetailFragment
                && shown(main).getView().findViewById(R.id.fragment_detail_real_view).getVisibility() == View.VISIBLE);
        assertEquals("Quantencomputer rechnet schneller", ((TextView) shown(main).getView().findViewById(R.id.detail_title)).getText().toString());
    }

    @Test
    public void theSignInFormStoresTokenAndUser() throws Exception {
        Futurezone main = launch();
        main.onNewFragment(LoginFragment.newInstance());
        idle();
        SharedPreferences prefs = main.getPreferences(Context.MODE_PRIVATE);
        View form = shown(main).getView();
        // Tapped first with both fields empty, then with only the username; neither attempt may
        // write preferences.
        form.findViewById(R.id.login_kurier_login_button).performClick();
        ((EditText) form.findViewById(R.id.login_kurier_username_edit)).setText("anna");
        form.findViewById(R.id.login_kurier_login_button).performClick();
        idle();
        assertTrue("an empty field starts nothing", prefs.getAll().isEmpty());

        ((EditText) form.findViewById(R.id.login_kurier_password_edit)).setText("geheim");
        form.findViewById(R.id.login_kurier_login_button).performClick();
        await(() -> prefs.contains("USER"));
        // After the network sign-in, TOKEN must be non-empty and USER must hold JSON that contains
        // the username.
        assertFalse(prefs.getString("TOKEN", "").isEmpty());
        assertTrue(prefs.getString("USER", "").contains("\"username\":\"anna\""));
    }
}
