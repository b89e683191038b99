/*
 * Shows the user-comments web page and turns taps on its links into feed loads. Every navigation
 * the WebView asks about is cancelled, and a DownloadFeedTask instead fetches the link's
 * "/xml/rssd" feed and hands the result to the activity's search-result detail screen. The
 * WebViewClient also shows the progress bar while a page loads, and swaps in the no-content view
 * on a load error. All WebView setup happens in onActivityCreated.
 */
package com.zallanex.fuzo.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.BaseFragment;
import com.zallanex.fuzo.rss.RssFeed;
import com.zallanex.fuzo.rss.RssItem;

import java.util.ArrayList;

public class UserCommentsFragment extends BaseFragment {

    private WebView userCommentsWebView;

    private static final String USER_COMMENTS_URL = "https://app.news.example/webview/usercomments";

    public static UserCommentsFragment newInstance() {
        return new UserCommentsFragment();
    }

    @Override
    protected int onCreateViewWithId() {
        // Layout resource this screen supplies to BaseFragment; the ui.id lookups below search it
        // for the WebView, progress bar and no-content views.
        return R.layout.fragment_user_comments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userCommentsWebView = ui.id(R.id.user_comments_webview).getWebView();
        // JavaScript is enabled before the page load starts on the next line.
        userCommentsWebView.getSettings().setJavaScriptEnabled(true);
        userCommentsWebView.loadUrl(USER_COMMENTS_URL);
        userCommentsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DownloadFeedTask feedTask = new DownloadFeedTask();
                feedTask.execute(url + "/xml/rssd", String.valueOf(0));

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The lookup result is checked before its visibility is changed.
                if (ui.id(R.id.web_view_progress_bar) != null) {
                    ui.id(R.id.web_view_progress_bar).visibility(View.VISIBLE);
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (ui.id(R.id.web_view_progress_bar) != null) {
                    ui.id(R.id.web_view_progress_bar).visibility(View.GONE);
                }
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
    }

    /**
     * AsyncTask for loading News detail page
     */
    private class DownloadFeedTask extends AsyncTask<String, Void, ArrayList<RssItem>> {
        /**
         * Parsed from the second execute parameter in doInBackground; onPostExecute passes a
         * literal 0 to the activity, not this field.
         */
        int position = 0;

        @Override
        protected ArrayList<RssItem> doInBackground(String... params) {

            // A new RssFeed(false) is created for each fetch, the same flag SubtopicFragment uses.
            RssFeed feed = new RssFeed(false);

            ArrayList<RssItem> items = feed.getFeed(params[0]);

            // Integer.parseInt throws NumberFormatException for a non-numeric string; the only
            // execute call here passes "0".
            position = Integer.parseInt(params[1]);

            return items;
        }

        protected void onPostExecute(final ArrayList<RssItem> rssItems) {
            super.onPostExecute(rssItems);

            ArrayList<RssItem> list = rssItems;

            // setIsBookmarkFlag is applied only to a non-null list; a null result is passed on to
            // the activity unchanged.
            if(list != null){

                list = Futurezone.instance.setIsBookmarkFlag(list);

            }

            // The fragment may have been detached while the fetch ran; in that case the result is
            // dropped.
            if (getActivity() != null)
                ((Futurezone) getActivity()).showSearchResultDetailFragment(0, list);

        }
    }
}
