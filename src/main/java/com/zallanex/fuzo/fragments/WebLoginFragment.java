/*
 * Hosts the web login page and watches the cookie store for a session cookie to learn when the
 * user is logged in. onActivityCreated configures the WebView and loads LOGIN_URL with an extra
 * header. Each intercepted navigation is reloaded in the same WebView, with the bare site roots
 * redirected to LOGIN_URL, and triggers a cookie check. While the fragment is resumed, a Timer
 * ticks every second; on the UI thread each tick either checks the cookie again or, once logged in
 * with loadNewsAfterLogin set, opens a CategoriesFragment. checkForLoginCookie also updates the
 * activity's login flag and action bar title.
 */
package com.zallanex.fuzo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.adapters.DrawerExpandableItem;
import com.zallanex.fuzo.core.BaseFragment;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Beschreibung: Stellt die Login Seite der Webview für den Nutzer dar.
 */
public class WebLoginFragment extends BaseFragment {

    public static final String TAG = WebLoginFragment.class.getSimpleName();

    /**
     * URL of the login website
     */
    private static final String LOGIN_URL = "https://app.news.example/webview";

    /**
     * Written by the timer's UI-thread runnable and by shouldOverrideUrlLoading, and both run on
     * the main thread.
     */
    public boolean isLoggedIn;

    /**
     * Created in onResume and cancelled and cleared in onPause, so every resume starts a new
     * Timer; a cancelled Timer cannot be scheduled again.
     */
    private Timer cookieTimer;

    private TimerTask cookieTimerTask;

    /**
     * Cookie key that checkForLoginCookie looks for; any non-empty value counts as logged in.
     */
    public static final String RELEVANT_COOKIE_NAME = "PHPSESSID";

    /**
     * Webview which loads the site
     */
    WebView loginWebview;

    /**
     * If the screen gets loaded due to an incomplete cookie session, we want to reload news after login
     */
    public static boolean loadNewsAfterLogin = false;

    public static WebLoginFragment newInstance() {
        return new WebLoginFragment();
    }

    @Override
    protected int onCreateViewWithId() {
        return R.layout.fragment_web_login;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs in onCreate, so it depends on the activity being attached, which it is at that
        // point, and on its action bar.
        getActivity().getActionBar().
                setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.default_fz_color)));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The TimerTask runs on the Timer's background thread, so the checks that touch the
        // activity and action bar are posted to the UI thread.
        cookieTimerTask = new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // Skips the tick entirely when the fragment has no activity.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment can detach between posting the
                        // runnable and running it.
                        if (getActivity() == null) return;
                        if (!isLoggedIn) {
                            isLoggedIn = checkForLoginCookie();
                        } else {
                            // Once logged in, every later tick takes this branch. With
                            // loadNewsAfterLogin set, each such tick asks Futurezone.instance to
                            // show a new CategoriesFragment, and ticks stop only when onPause
                            // cancels the timer.
                            if (loadNewsAfterLogin)
                                Futurezone.instance.onNewFragment(CategoriesFragment.newInstance(0));
                        }
                    }
                });
            }
        };
        cookieTimer = new Timer();
        // A delay of 0 and a period of 1000 ms, so the first check happens at once and then every
        // second.
        cookieTimer.schedule(cookieTimerTask, 0, 1000);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loginWebview = ui.id(R.id.login_webview).getWebView();

        final WebSettings settings = loginWebview.getSettings();
        // LOAD_NO_CACHE makes the login page load from the network rather than the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        /**
         * Enables Javascript
         */
        settings.setJavaScriptEnabled(true);
        /**
         * Set DOM Storage true
         */
        settings.setDomStorageEnabled(true);
        /**
         * Lets Javascript open windows
         */
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        /**
         * Disables App Caching
         */
        settings.setAppCacheEnabled(false);

        // The condition is true only above API 16 (JELLY_BEAN), so this setting is applied on API
        // 17 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        /**
         * Accept third-party cookies where available
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setAcceptThirdPartyCookies exists only from API 21 (LOLLIPOP); older versions skip
            // it.
            CookieManager.getInstance().setAcceptThirdPartyCookies(loginWebview, true);
        }

        loginWebview.setWebChromeClient(new WebChromeClient());

        loginWebview.setWebViewClient(new WebViewClient() {

            // Every URL is loaded in this same WebView and true is returned, so navigation stays
            // in the app. Only an exact match on one of the three http root URLs with a trailing
            // slash is replaced by LOGIN_URL; the same host over https or without the slash is
            // loaded as given. These loads send no extra header.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "loading URL:" + url);

                /**
                 * Check for Root URL only
                 */
                if (!url.equals("http://news.example/") && !url.equals("http://m.news.example/")&& !url.equals("http://app.news.example/")) {
                    view.loadUrl(url);
                }
                else {
                    view.loadUrl(LOGIN_URL);
                }

                /**
                 * If we override URL Loading, we want to check for successful login cookie
                 */
                isLoggedIn = checkForLoginCookie();

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This layout's progress bar is list_progress_bar; it is shown in onPageStarted
                // and hidden here.
                ui.id(R.id.list_progress_bar).gone();
                // Each finished page while not logged in sets loadNewsAfterLogin and marks the
                // NEWS drawer item active, so the timer opens the news list after a later login.
                if (!isLoggedIn) {
                    loadNewsAfterLogin = true;
                    ((Futurezone) getActivity()).setMenuIconActive(DrawerExpandableItem.DrawerItemType.NEWS);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ui.id(R.id.list_progress_bar).visible();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the WebView is hidden and the no-content view replaces the
                // progress bar.
                view.setVisibility(View.GONE);
                ui.id(R.id.list_progress_bar).gone();
                ui.id(R.id.no_content).visible();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        // The X-Mobile-App header is sent only with this initial load.
        Map<String, String> extraHeader = new HashMap<>();
        extraHeader.put("X-Mobile-App", "Android");
        loginWebview.loadUrl(LOGIN_URL, extraHeader);
    }

    /**
     * Reads the cookie string for LOGIN_URL ("k1=v1; k2=v2") and splits it on ";" and then on "=".
     * For "a=1; PHPSESSID=xyz", the part "a=1" does not match, so the user is marked logged out
     * and the login title is set. The part " PHPSESSID=xyz" then matches after trimming, so the
     * user is marked logged in, the logout title is set, and the method returns true. A null
     * cookie string returns false without touching the activity. An attached Futurezone activity
     * is required.
     */
    public boolean checkForLoginCookie() {
        String cookies;
        Log.d(TAG, "check for login cookie");
        cookies = CookieManager.getInstance().getCookie(LOGIN_URL);

        if (cookies != null) {
            String[] cookieParts = cookies.split(";");

            for (String cookie : cookieParts) {
                if (cookie != null) {
                    String[] keyValue = cookie.split("=");
                    Log.i(this.getClass().getSimpleName(), MessageFormat.format("cookie-key: {0}", keyValue[0]));
                    // split always yields at least one element, so keyValue[0] exists; the length
                    // check guards keyValue[1], which is not trimmed.
                    if (keyValue[0].trim().equals(RELEVANT_COOKIE_NAME) && keyValue.length > 1 && !keyValue[1].isEmpty()) {
                        Log.i(TAG, "Found Cookie: PHPSESSID" + "setting new title.");
                        ((Futurezone) getActivity()).isUserLoggedIn(true);
                        ((Futurezone) getActivity()).getActionBar().setTitle(getResources().getString(R.string.menu_logout));
                        return true;
                    } else {
                        ((Futurezone) getActivity()).isUserLoggedIn(false);
                        ((Futurezone) getActivity()).getActionBar().setTitle(getResources().getString(R.string.menu_login));
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        // Stops the ticks while paused; both references are cleared so onResume builds new ones.
        super.onPause();
        if (cookieTimer != null) {
            cookieTimer.cancel();
            cookieTimer = null;
        }
        if (cookieTimerTask != null) {
            cookieTimerTask.cancel();
            cookieTimerTask = null;
        }
    }
}
