/*
 * Shows one web page whose URL and title come from the arguments bundle. onCreate reads the title.
 * onResume sets the action bar title and color, looks up the WebView, resumes it, and installs a
 * client that drives the progress bar and error view. It then enables JavaScript and loads the URL
 * with an X-Mobile-App header, but only while the WebView has no page yet. onPause pauses the
 * WebView, and the next onResume resumes it.
 */
package com.zallanex.fuzo.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.BaseFragment;
import com.veldatro.android.lib.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends BaseFragment {

    /**
     * Argument keys
     */
    private static final String URL_KEY = "url_key";
    private static final String NAME_KEY = "name_key";

    /**
     * Assigned in onResume; onPause checks for null before pausing it.
     */
    private WebView webView;

    private String webViewTitle;

    /**
     * Stores both strings in the arguments bundle so they survive the fragment being re-created;
     * the result is typed as BaseFragment.
     */
    public static BaseFragment newInstance(String url, String name) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        args.putString(NAME_KEY, name);
        webViewFragment.setArguments(args);
        return webViewFragment;
    }

    @Override
    protected int onCreateViewWithId() {
        return R.layout.fragment_webview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when no name was stored, in which case onResume shows the app name as the title.
        webViewTitle = getArguments().getString(NAME_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container,savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null)
            webView.onPause();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onResume() {
        super.onResume();
        /**
         * Get the arguments pass to this fragment
         */
        String url = getArguments().getString(URL_KEY);
        if(webViewTitle != null) {
            getActivity().getActionBar().setTitle(webViewTitle);
        } else {
            getActivity().getActionBar().setTitle(R.string.app_name);
        }

        getActivity().getActionBar().
                setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.default_fz_color)));

        Log.debug(this, url);

        webView = ui.id(R.id.futurezone_web_view).getWebView();
        // Counterpart to the webView.onPause() call in onPause.
        webView.onResume();
        // A new client is installed on each resume and replaces the previous one.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (ui.id(R.id.web_view_progress_bar) != null) {
                    ui.id(R.id.web_view_progress_bar).visibility(View.VISIBLE);
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ui.id(R.id.web_view_progress_bar).visibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the WebView is hidden and the no-content view replaces the
                // progress bar.
                view.setVisibility(View.GONE);
                ui.id(R.id.web_view_progress_bar).gone();
                ui.id(R.id.no_content).visible();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The header goes only with the initial load below; pages the user navigates to inside the
        // WebView are requested without it.
        Map<String, String> extraHeader = new HashMap<>();
        extraHeader.put("X-Mobile-App","Android");

        // The argument's page is loaded once; on later resumes the user's current page stays.
        if (url != null && webView.getUrl() == null)
            webView.loadUrl(url, extraHeader);
    }
}
