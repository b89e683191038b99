/*
 * Displays one article in a WebView and lets the user bookmark and share it. newInstance stores
 * the article list in a static field and the position in the arguments. onActivityCreated picks
 * the item, configures the WebView and loads the item's link with an extra app header. For each
 * URL the user navigates to, the WebViewClient decides whether the WebView loads it, whether
 * another app opens it, or whether DownLoadTask fetches a same-site page as a feed and loads its
 * first item instead, which also replaces rssItem. After each page, onPageFinished refreshes the
 * login state and rebuilds the bookmark button. A timer started in onResume and stopped in onPause
 * polls the login cookie.
 */
package com.zallanex.fuzo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.AppUtils;
import com.zallanex.fuzo.core.BaseFragment;
import com.zallanex.fuzo.core.OnShareItem;
import com.zallanex.fuzo.rss.RssFeed;
import com.zallanex.fuzo.rss.RssItem;
import com.veldatro.android.lib.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DetailFragment extends BaseFragment {

	private static final String POSITION_KEY = "position_key";
	private int position;
	private WebView webView;
	private String link;
	private OnShareItem onShareItemListener;
	private RssItem rssItem;
	/**
	 * Static, so the list from the most recent newInstance call is what any DetailFragment reads
	 * when its view is created. The activity's current items are used only while this is still
	 * null.
	 */
	private static ArrayList<RssItem> items;
	
	private Timer cookieTimer;
	private TimerTask cookieTimerTask;
	/**
	 * Set from the login cookie check after every finished page and by the polling timer; once it
	 * is true, the timer stops checking.
	 */
	public boolean isLoggedIn;
	
	private static final String TAG = DetailFragment.class.getSimpleName();
	/**
	 * Set when a logout URL is navigated. It is cleared by the next finished page that is not a
	 * logout page, or by navigating back to the article link, which then shows the logout toast.
	 */
	public boolean currentlyLoggedOut;
	
	public static BaseFragment newInstance(int currentPosition,
			ArrayList<RssItem> rssItems) {
		DetailFragment df = new DetailFragment();

		Bundle args = new Bundle();
		args.putInt(POSITION_KEY, currentPosition);
		items = rssItems;

		df.setArguments(args);
		return df;
	}

	@Override
	protected int onCreateViewWithId() {
		return R.layout.fragment_detail;
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getView().setBackgroundColor(Color.WHITE);

		if (getArguments() != null) {
			position = getArguments().getInt(POSITION_KEY);
		}

		if (items == null) {
			items = Futurezone.instance.currentItems;
		}

		Log.debug(this, "detail fragment @pos " + position + " created");

		if (items != null) {
			// position must be a valid index into items; it is used without a bounds check.
			link = items.get(position).getLink();
			rssItem = items.get(position);
		}

		Log.debug(this, "Link: " + link);

		webView = ui.id(R.id.detail_web_view).getWebView();

		// set cache mode to no cache
		WebSettings webSettings = webView.getSettings();
		// Pages are never served from the WebView cache, and the app cache is turned off below as
		// well.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		
		//for new html 5
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAppCacheEnabled(false);
	
		// Applied only on API 17 and above, since SDK_INT must be greater than JELLY_BEAN (16).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowFileAccessFromFileURLs(false);
		}

		
		webView.setWebChromeClient(new WebChromeClient());
		
		
		webView.setWebViewClient(new WebViewClient() {

			

			// Returns true when the app has handled the URL itself and the WebView must not load
			// it, and false to let the WebView load it. For example, a logout URL returns false
			// and is loaded, but it sets currentlyLoggedOut.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean isSpecialLink = false;
				
				Log.debug(TAG, "Link override: "+url);
				
				// Matching and same-site loads use linkO, the URL with an 'm.' host prefix
				// replaced, so mobile addresses compare against link. The logout check and the
				// external intent use the raw url.
				String linkO = url.replace("http://m.", " http://");
				linkO = linkO.replace("https://m.", " https://");
				// leave google, facebook and twitter links to the web view
				if (linkO.contains("google") || linkO.contains("facebook")
						|| linkO.contains("twitter")) {
				//do nothing
				}
				else 
				{
					// check if link is same as selected one
					
					if (linkO.contains(link)) {
						// Returning to the article link right after a logout URL is where the
						// logout toast appears, and it appears only once.
						if(currentlyLoggedOut){
							currentlyLoggedOut = false;
							Toast.makeText(getActivity(), getResources().getString(R.string.logout_message), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{						
						/* handle logout */
						if (url.contains("logout")) {
							currentlyLoggedOut = true;
						}
						//check for internal links
						else if (linkO.contains("futurezone.at")) {
							// handle author and consort links
							if (linkO.contains("/autor/")
									|| linkO.contains("myfuzo/gewinnspiele")
									|| linkO.contains("teilnahmebedingungen.php")) {
								// These pages load straight into the WebView, and link becomes
								// their URL, so navigation inside them is compared against the new
								// page.
								link = linkO;
								Map<String, String> extraHeader = new HashMap<String, String>();
								extraHeader.put("X-Mobile-App", "Android");
								webView.loadUrl(linkO, extraHeader);
							} else {
								// Other same-site pages are fetched as a feed by appending the
								// feed suffix. DownLoadTask then loads the first item's link and
								// makes that item current.
								DownLoadTask downLoadTask = new DownLoadTask();

								downLoadTask.execute(new String[] { linkO
										+ "/xml/rssd" });
							}
							isSpecialLink = true;
						} else {
							// Links outside futurezone.at, apart from google, facebook and
							// twitter, open in another app, when one handles them.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
							// true even when no app could take the intent, so the WebView never
							// loads such a link itself.
							isSpecialLink = true;
						}
					}
				}
				
				return isSpecialLink;
			}
			

			@Override
			public void onPageStarted(WebView view, String url,
					android.graphics.Bitmap favicon) {
				if (ui.id(R.id.web_view_progress_bar) != null) {
					ui.id(R.id.web_view_progress_bar).visibility(View.VISIBLE);
				}
				super.onPageStarted(view, url, favicon);
			}

			

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, final String failingUrl) {

				// Any load error hides the WebView, so the screen's no-content state shows instead
				// of a broken page.
				view.setVisibility(View.GONE);

				Log.debug(TAG,
						String.format("FailingURL: %s", failingUrl));
				ui.id(R.id.web_view_progress_bar).gone();
				ui.id(R.id.no_content).visible();
				ui.id(R.id.detail_bookmark_button_icon).gone();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, final String url) {

				try {
					Log.debug(TAG, String.format("Finished loading url: %s",
							url));

					// Login state is refreshed after every finished page, and a pending logout
					// flag is cleared once a page other than the logout page has loaded.
					isLoggedIn = Futurezone.instance.checkForLoginCookie();
					// A pending logout flag survives only while the logout page itself is what
					// finished.
					if (!url.contains("logout")) currentlyLoggedOut = false;

					ui.id(R.id.web_view_progress_bar).visibility(View.GONE);

					// Runs a script on the loaded page that moves the first element with class
					// 'close' to the left edge.
					view.loadUrl("javascript:(function() {"
							+ "document.getElementsByClassName('close')[0].style.left='3%';"
							+ "document.getElementsByClassName('close')[0].style.right='0%';"
							+ "})()");

					final AppUtils utils = AppUtils.getInstance();

					// check if actual displayed page is bookmarkable
					if (url.contains("/autor/")
							|| url.contains("myfuzo/gewinnspiele")
							|| url.contains("teilnahmebedingungen.php")) {
						ui.id(R.id.detail_bookmark_button_icon)
								.image(rssItem.getBookmarkResource()).gone();
						ui.id(R.id.detail_bookmark_button_icon)
								.image(rssItem.getBookmarkResourceFilled()).gone();
					} else {

						// set bookmarks
						if (rssItem.isBookmark()) {
							// Offline, the icon is hidden whatever the bookmark state; online it
							// shows the filled or the empty icon.
							if(utils.networkAvailableInfo(getActivity()))
								ui.id(R.id.detail_bookmark_button_icon)
									.image(rssItem.getBookmarkResourceFilled()).visible();
							else
								ui.id(R.id.detail_bookmark_button_icon).gone();
						} else {
							if(utils.networkAvailableInfo(getActivity()))
								ui.id(R.id.detail_bookmark_button_icon)
									.image(rssItem.getBookmarkResource()).visible();
							else
								ui.id(R.id.detail_bookmark_button_icon).gone();
						}

						// set click for adding/removing bookmarks
						if(utils.networkAvailableInfo(getActivity()))
							ui.id(R.id.detail_bookmark_button_icon).visible()
								.clicked(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										// Toggles the bookmark: the item's flag is flipped and the
										// item is stored or deleted through AppUtils. The shared
										// bookmarks list is then reloaded, so the bookmark list
										// screen shows the change when it next refreshes.
										if (!rssItem.isBookmark()) {
											rssItem.setBookmark(true);
											utils.addOrUpdatebookmark(rssItem,
															getActivity());
											Futurezone.bookmarks = utils
															.getAllBookmarks(getActivity());
											
											ui.id(R.id.detail_bookmark_button_icon)
												.image(rssItem.getBookmarkResourceFilled()).visible();
											
											
											Toast.makeText(getActivity(), 
													R.string.bookmark_toast, 
													Toast.LENGTH_SHORT).show();
										} else {
											rssItem.setBookmark(false);
											utils.deleteBookmark(rssItem,
													getActivity());
											
											Futurezone.bookmarks = utils
											.getAllBookmarks(getActivity());
											ui.id(R.id.detail_bookmark_button_icon)
											.image(rssItem.getBookmarkResourceFilled()).invisible();
											ui.id(R.id.detail_bookmark_button_icon)
											.image(rssItem.getBookmarkResource()).visible();
										
										Toast.makeText(
															getActivity(),
															R.string.bookmark_toast_remove,
															Toast.LENGTH_SHORT)
															.show();
										}
									}
								});
					}
				} catch (Exception e) {
					// Any exception while updating, for example rssItem still being null because
					// no item list was available, replaces the page with the no-content view.
					ui.id(R.id.no_content).visible();
					view.setVisibility(View.GONE);
				}
				super.onPageFinished(view, url);
			}
		});

		// enable web view remote debugging for debuggable builds on kitkat and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		// Every load from this fragment carries the same extra header marking the request as
		// coming from the Android app.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-Mobile-App", "Android");

		webView.loadUrl(link, extraHeaders);
	}

	
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		setHasOptionsMenu(true);
	
		// Polls every 2 seconds from the first run. The check runs on the UI thread and changes
		// nothing once isLoggedIn is true.
		cookieTimerTask = new TimerTask() {

			@Override
			public void run() {

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!isLoggedIn) {
							isLoggedIn = Futurezone.instance.checkForLoginCookie();
						} 
						
					}
				});
			}
		};

		cookieTimer = new Timer();
		cookieTimer.schedule(cookieTimerTask, 0, // delay for first run
				2000); // 2sec interval
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must do!!
		if (cookieTimer != null) {
			// Both timer and task are dropped so the next onResume creates a fresh pair, since a
			// cancelled Timer cannot be scheduled again.
			cookieTimer.cancel();
			cookieTimer = null;
		}

		if (cookieTimerTask != null) {
			cookieTimerTask.cancel();
			cookieTimerTask = null;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			onShareItemListener = (OnShareItem) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnShareItemListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a detached fragment keeps no reference to the activity.
		onShareItemListener = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.futurezone_share_menu, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean r;

		// Only the share item is handled here; other items go to the default handling.
		switch (item.getItemId()) {
		case R.id.action_share:
			doShare();
			r = true;
			break;

		default:
			r = super.onOptionsItemSelected(item);
		}

		return r;
	}

	private void doShare() {

		String link = rssItem.getUrl();

		// msg holds the title, short description and URL on three lines; the URL is also passed
		// separately as the link.
		String msg = rssItem.getTitle() + "\n"
				+ rssItem.getShortDescription() + "\n" + rssItem.getUrl();
		File img = ui.makeSharedFile(rssItem.getUrl(), getResources()
				.getString(R.string.app_name) + ".png");

		onShareItemListener.share(msg, img, link);
	}

	private class DownLoadTask extends
			AsyncTask<String, Void, ArrayList<RssItem>> {

		@Override
		protected ArrayList<RssItem> doInBackground(String... params) {

			// The feed is read off the UI thread, and bookmark flags are set on the parsed items
			// so the bookmark icon matches the saved state.
			RssFeed rssFeed = new RssFeed(false);

			ArrayList<RssItem> tmpItems = rssFeed.getFeed(params[0]);

			if (tmpItems != null) {
				tmpItems = Futurezone.instance.setIsBookmarkFlag(tmpItems);
			}
			return tmpItems;
		}

		@Override
		protected void onPostExecute(ArrayList<RssItem> result) {
			super.onPostExecute(result);

			try {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("X-Mobile-App", "Android");

				// only load if result is not null
				if (result != null) {
					// Only the first feed item is used. It becomes rssItem and link, so sharing
					// and bookmarking then act on the newly loaded article. An empty result throws
					// here and is only logged, and the current page stays.
					rssItem = result.get(0);
					link = rssItem.getLink();
					webView.loadUrl(link, extraHeaders);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
