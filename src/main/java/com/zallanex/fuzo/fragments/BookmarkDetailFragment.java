/*
 * Shows a bookmarked article in a WebView. onResume finds the bookmark whose link matches the
 * LINKURL argument, builds a complete HTML page from its fields, rewrites custom spunQ tags and
 * selected markup with string replacements, and loads the page. It then starts a background task
 * that builds Galleria slideshow markup and reloads the page with it. The WebViewClient keeps
 * in-site links inside this fragment, either loading them directly or fetching their article feed
 * through DownLoadTask, and hands other links to an external viewer. The fields html, rssItem and
 * linkUrl are shared by all these steps and rewritten as the user navigates.
 */
package com.zallanex.fuzo.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.AppUtils;
import com.zallanex.fuzo.core.BaseFragment;
import com.zallanex.fuzo.core.ImageStorage;
import com.zallanex.fuzo.core.OnShareItem;
import com.zallanex.fuzo.models.SlideshowImage;
import com.zallanex.fuzo.rss.RssFeed;
import com.zallanex.fuzo.rss.RssItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BookmarkDetailFragment extends BaseFragment {
	/**
	 * The article being shown. It is taken from the stored bookmarks in onResume and replaced by
	 * the first feed item in DownLoadTask.onPostExecute; when no bookmark matches, nothing is
	 * rendered.
	 */
	private RssItem rssItem;
	private List<RssItem> items;
	private OnShareItem onShareItemListener;
	public static final String LINKURL = "LINKURL";
	/**
	 * Page markup built in onResume. setSlideShows later adds CSS to it and the slideshow task's
	 * onPostExecute swaps slideshow tags in it before the page is reloaded.
	 */
	private String html;
	public static final int position = 0;
	private String linkUrl;
	/**
	 * Slideshow task created in onResume; onDestroy cancels it so it does not run after the
	 * fragment is gone.
	 */
	private AsyncTask fetcher;
	private AppUtils appUtils;
	/**
	 * Maps a slideshow id from rssItem.getSlides() to its generated div-and-script markup; filled
	 * by setSlideShows and read by the slideshow task's onPostExecute.
	 */
	private HashMap<Integer, String> slideshows;
	public static final String KURIR_BASE_URL = "http://media.example/image/";
	/**
	 * CSS rules for the rendered slideshows, one appended per slideshow in setSlideShows.
	 */
	private String galleria = "";
	/**
	 * Updated from the login-cookie check in onPageFinished and by cookieTimerTask.
	 */
	public boolean isLoggedIn;
	/**
	 * Set when an intercepted URL contains "logout"; cleared, with a logout toast, the next time
	 * the current article's own link is intercepted.
	 */
	public boolean currentlyLoggedOut;
	/**
	 * Created in DownLoadTask.onPostExecute and cancelled in onPause.
	 */
	private Timer cookieTimer;
	private TimerTask cookieTimerTask;

	/**
	 * The link is kept in the arguments so onResume can look up the matching bookmark, including
	 * after the fragment is recreated.
	 */
	public static BaseFragment newInstance(String linkUrl) {
		BookmarkDetailFragment fragment = new BookmarkDetailFragment();
		Bundle args = new Bundle();
		args.putString(LINKURL, linkUrl);
		fragment.setArguments(args);
		return fragment;
	}

	public void onDestroy() {
		super.onDestroy();
		if (fetcher != null) {
			fetcher.cancel(true);
			fetcher = null;
		}
	}

	@Override
	protected int onCreateViewWithId() {
		return R.layout.fragment_bookmark_detail;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		setHasOptionsMenu(true);
		getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.default_fz_color)));

		// The loop has no break, so if several bookmarks share the link, the last one wins.
		linkUrl = getArguments().getString(LINKURL);
		appUtils = AppUtils.getInstance();
		items = appUtils.getAllBookmarks(getActivity());
		
		for (RssItem item: items) {
			if (linkUrl.equals(item.getLink())) {
				rssItem = item;
			}
		}
		
		if (rssItem != null) {
			
			ui.id(R.id.fragment_detail_loading_view).gone();
			ui.id(R.id.fragment_detail_view).visible();

			/**
			 * build the slideshow html in the background and insert it into the page
			 */
			slideshows = new HashMap<Integer, String>();
			// doInBackground loads every stored slide and lets setSlideShows fill slideshows and
			// extend html; it always returns null, so onPostExecute works only from the fields.
			fetcher = new AsyncTask<Object, Boolean, ArrayList<RssItem>>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected ArrayList<RssItem> doInBackground(Object... params) {
					try {
						// Exceptions are swallowed so onPostExecute still runs and reloads the
						// page, with whatever slideshows were built.
						setSlideShows(appUtils.getAllSlides(Futurezone.activity));
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(ArrayList<RssItem> result) {
					super.onPostExecute(result);
					try {
						// Ids are read from the raw description, but the replacement only matches
						// a tag written exactly as id="N" followed by an empty text attribute.
						Document doc = Jsoup.parseBodyFragment(rssItem.getDescription());
						Elements slideShowElements = doc.getElementsByTag("spunQ:SlideShow");
						for (Element e : slideShowElements) {
							if (slideshows.containsKey(Integer.parseInt(e.id()))) {
								html = html.replace("<spunQ:SlideShow id=\"" + e.id() + "\" text=\"\"></spunQ:SlideShow>",
										slideshows.get(Integer.parseInt(e.id())));
							}
						}
					} catch (java.lang.ExceptionInInitializerError err) {
						err.printStackTrace();
					} catch (java.lang.NoClassDefFoundError err) {
						err.printStackTrace();
					}

					String mime = "text/html";
					String encoding = "utf-8";
					// Reloads the whole page so the slideshow CSS and markup take effect.
					ui.id(R.id.detail_web_view).getWebView().loadDataWithBaseURL("file:///android_asset/", html, mime, encoding, null);
				}
			};

			/**
			 * init webview
			 */
			final int flag = this.getActivity().getApplicationInfo().flags;
			// Remote WebView debugging is switched on only from KitKat upward and only for
			// debuggable builds.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (flag & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
			
			ui.id(R.id.detail_web_view).getWebView().getSettings().setJavaScriptEnabled(true);
			ui.id(R.id.detail_web_view).getWebView().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			
			String twitter = "";
			// Embedded iframes get 260px height, or 450px on large and extra-large screens.
			int videoHeight = 260;
			if (appUtils.isXLarge || appUtils.isLarge) {
				videoHeight = 450;
			}

			String iframe = "iframe {margin-top: 5px !important; margin-bottom: 5px !important; width: 100% !important; height: " + videoHeight + "px !important;}";
			// Without a network, tweets and iframes are hidden, because their content cannot load
			// offline.
			if (!AppUtils.getInstance().networkAvailableInfo(getActivity())) {
				twitter = "#twitter-widget-0 {display: none !important;}\n#twitter-widget-1 {display: none !important;}\n.twitter-tweet-error {display: none !important;}\n.twitter-tweet {display: none !important;}\n";
				iframe = "iframe {display: none !important;}\n";
			}

			String twitterstyle = "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://platform.twitter.com/css/tweet.71f996ce60f87946da34765efbe59f1e.light.ltr.css\" />";
			// The mask drops the alpha byte, so a category color of 0xFF3366CC becomes "#3366CC".
			String hexColor = String.format("#%06X", 0xFFFFFF & rssItem.getCategoryColor());
			String img = "";
			if (rssItem.getEnclosure() != null) {
				try {
					// The header image comes from the local cache; if that lookup throws, img
					// stays empty and the page has no header image.
					File file = ui.getCachedFile(rssItem.getEnclosure().getUrl());
					img = "<img src='file://" + file.getPath() + "'/>";
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			String title = "";
			if (rssItem.getTitle() != null) {
				title = "<h2>" + rssItem.getTitle() + "</h2>";
			}

			// Shown after YouTube iframes when offline, in place of the video.
			String noVideoMessage = "<div style='display: table;width: 100%;\n" + 
					"      height: 200px;" + 
					"      line-height: 100px;" + 
					"      text-align: center;" +  
					"      margin-top: 5px;" + 
					"      margin-bottom: 5px;" + 
					"      border: 1px solid #123456;'><span style='display: table-cell; vertical-align: middle;" + 
					"      line-height: normal;'>Video ist nur online verfügbar</span></div>";
	
			String sliderStuff = "<script src=\"file:///android_asset/jquery.js\"></script>\n" + 
					"\n" + 
					"<script src=\"file:///android_asset/galleria/galleria-1.4.2.js\"></script>";

			String author = "";
			try {
				// The author line is added only when both author and publication time are present.
				if (rssItem.getAuthor() != null &&
					rssItem.getPubDateWithTime() != null) 
				{
					author = "<p><br/><small>"+rssItem.getAuthor()+", erstellt am "+rssItem.getPubDateWithTime()+" Uhr</small></p>";	
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Each of the four link rules ends with " text-decoration: none;}". setSlideShows uses
			// that text as an anchor and inserts the slideshow CSS after every occurrence.
			html = "<!DOCTYPE HTML>\n" + 
					"<html>\n" + 
					"<head>\n" +				
					twitterstyle +
					sliderStuff +
					"<style>\n" + 
					"body, html { font-family: 'sans-serif' !important; font-size:14px !important; margin: 5px !important;line-height: 1.4em;}\n"
					+ "a {"
					+ "color:" + hexColor + "; text-decoration: none;}\n"
					+ "a:visited {color:" + hexColor + "; text-decoration: none;}\n"
					+ "a:hover {color:" + hexColor + "; text-decoration: none;}\n"
					+ "a:focus {color:" + hexColor + "; text-decoration: none;}\n"
					+ twitter
					+ "h2 {font-size: 18px !important; "
					+ "    -webkit-margin-before: 0.83em !important;\n    -webkit-margin-after: 0.83em !important;\n    -webkit-margin-start: 0px;\n    -webkit-margin-end: 0px;\n    font-weight: bold !important;}\n" + 
					"img {height: auto;max-width: 100% !important; display:block !important;\n" +
					"    margin:auto;}"+ "\n" +
					".inline-img {margin-top: 15px; margin-bottom: 15px;}" + "\n" +
					iframe + "</style>\n" + 		
					"</head>\n" + 
					"<body>" + 
					img +
					title +
					rssItem.getDescription() +
					author +
					"</body>\n" +
					"</html>";
			
			/* inline images */ 
			try {
				// Each spunQ:Image tag is replaced with a local <img> only when an image named
				// img_<id> has been stored; otherwise the tag is left in the page.
				Document doc = Jsoup.parseBodyFragment(rssItem.getDescription());
				Elements imageElements = doc.getElementsByTag("spunQ:Image");
				for (Element e : imageElements) {	
				
					String imagename = "img_"+e.id();				
					
					if(ImageStorage.checkifImageExists(imagename))
					{
						File file = ImageStorage.getImage("/"+imagename+".jpg");
						String path = file.getAbsolutePath();
						
						if (path != null) 
						{							
							html = html.replace("<spunQ:Image id=\""+e.id()+"\" text=\"\"></spunQ:Image>", "<img class='inline-img' src='file://"+path+"'>");
						}
					}
				}
			} catch (java.lang.ExceptionInInitializerError err) {
				err.printStackTrace();
			} catch (java.lang.NoClassDefFoundError err) {
				err.printStackTrace();
			}
			
			/* first paragraph strong */ 
			try {
				// Bolds the first paragraph, but only if the literal "<p>" + inner HTML + "</p>"
				// written out by Jsoup appears in html.
				Document doc = Jsoup.parseBodyFragment(rssItem.getDescription());
				Elements paragraphs = doc.getElementsByTag("p");
				
				if (!paragraphs.isEmpty()) {
					Element firstP = paragraphs.get(0);
					String newHtml = "<strong>"+firstP.html()+"</strong><br/><br/>"; 
					html = html.replace("<p>"+firstP.html()+"</p>",newHtml);
				}
				
			} catch (java.lang.ExceptionInInitializerError err) {
				err.printStackTrace();						
			} catch (java.lang.NoClassDefFoundError err) {
				err.printStackTrace();
			}
			
			/* IFRAME */ 
			try {
				Document doc = Jsoup.parseBodyFragment(rssItem.getDescription());
				Elements iframes = doc.getElementsByTag("iframe");
				for (Element e : iframes) {	
					// String.replace affects every "</iframe></p>" in the page, not just the one
					// for this iframe.
					if(e.attr("src").contains("youtube"))
					{
						if (!AppUtils.getInstance().networkAvailableInfo(getActivity())) {
							html = html.replace("</iframe></p>", "</iframe></p>"+noVideoMessage);
						}
					}					
					// Relative widget sources get the site's host prepended, so they do not
					// resolve against the local asset base URL.
					if((e.attr("src").contains("widgetzr")) && !e.attr("src").contains("futurezone.at"))
					{
						html = html.replace(e.attr("src"), "http://futurezone.at"+e.attr("src"));				
					}
				}
			} catch (java.lang.ExceptionInInitializerError err) {
				err.printStackTrace();
			} catch (java.lang.NoClassDefFoundError err) {
				err.printStackTrace();
			}
				
			// Subheadlines in the custom tag are rendered as h2.
			html = html.replace("<spunQ:h1 class=\"subheadline\">", "<h2>");
			html = html.replace("</spunQ:h1>", "</h2>");
			html = html.replace("//platform.twitter.com/widgets.js", "http://platform.twitter.com/widgets.js");
						
			// On competition articles, a link to the online entry, or an offline notice, is placed
			// before the legal-notice paragraph.
			if (html.contains("Quizfragen") && html.contains("Die Gewinner werden per Mail verständigt. Der Rechtsweg ist ausgeschlossen.")) {
				String priceLink = "<p><a href='" + rssItem.getLink() + "' >Weiter zum Gewinnspiel</a></p>";
				if (!AppUtils.getInstance().networkAvailableInfo(getActivity())) {
					priceLink = "<p><strong>Keine Verbindung - Gewinnspiel kann nicht angezeigt werden</strong></p>";
				}
				
				html = html.replace("<p>Die Gewinner werden per Mail verständigt. Der Rechtsweg ist ausgeschlossen.</p>"
						, priceLink + "<p>Die Gewinner werden per Mail verständigt. Der Rechtsweg ist ausgeschlossen.</p>"); 
			
			}
			
			ui.id(R.id.detail_web_view).getWebView().setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean handled = false;
					Log.d("TEST", "Override url: " + url);

					// Drops the "m." mobile subdomain, so mobile and desktop forms of a link
					// compare equal in the contains checks below.
					String linkO = url.replace("http://m.", " http://").replace("https://m.", " https://");
					// The current article is not overridden: handled stays false, so the WebView
					// loads it itself.
					if (linkO.contains(linkUrl)) {
						/**
						 * the currently shown detail page
						 */
						if (currentlyLoggedOut) {
							currentlyLoggedOut = false;
							Toast.makeText(getActivity(), getResources().getString(R.string.logout_message), Toast.LENGTH_SHORT).show();
						}
					} 
					else if (url.contains("logout")) {
						currentlyLoggedOut = true;
					} 
					else if (linkO.contains("futurezone.at")) 
					{
						// Author, competition and terms pages are loaded directly with the
						// X-Mobile-App header. linkUrl is updated so that later loads of that page
						// count as the current page.
						if (linkO.contains("/autor/") || linkO.contains("myfuzo/gewinnspiele") || linkO.contains("teilnahmebedingungen.php")) 
						{
							linkUrl = linkO;
							Map<String, String> extraHeader = new HashMap<String, String>();
							extraHeader.put("X-Mobile-App", "Android");
							view.loadUrl(linkO, extraHeader);
							handled = true;
						}
						else 
						{
							// Other in-site links are shown by fetching that article's feed at
							// link + "/xml/rssd"; DownLoadTask then loads the article page.
							DownLoadTask downLoadTask = new DownLoadTask();
							downLoadTask.execute(new String[] { linkO + "/xml/rssd" });
							handled = true;
						}
					}
					else {
						// External links open in another app. Widget URLs stay in the WebView. If
						// startActivity throws, handled stays false and the WebView loads the URL
						// itself.
						if (!linkO.contains("widgetzr")) 
						{
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
								handled = true;
								
							} catch (Exception ex) {
							}
						}
					}
					return handled;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Re-checks the login cookie after every page, since a page may have logged
					// the user in or out.
					isLoggedIn = Futurezone.instance.checkForLoginCookie();
					if (!url.contains("logout")) currentlyLoggedOut = false;
					
					ui.id(R.id.fragment_detail_loading_view).gone();

					final AppUtils utils = AppUtils.getInstance();
					// Author, competition and terms pages are not articles, so the bookmark icon
					// is hidden there.
					if (url.contains("/autor/") || url.contains("myfuzo/gewinnspiele") || url.contains("teilnahmebedingungen.php")) 
					{
						ui.id(R.id.detail_bookmark_button_icon).image(rssItem.getBookmarkResource()).gone();
						ui.id(R.id.detail_bookmark_button_icon).image(rssItem.getBookmarkResourceFilled()).gone();
					} 
					else
					{
						// An existing bookmark always shows the filled icon; adding a new bookmark
						// is offered only when online.
						if (rssItem.isBookmark()) {
							ui.id(R.id.detail_bookmark_button_icon).image(rssItem.getBookmarkResourceFilled()).visible();
						} else {
							if (utils.networkAvailableInfo(getActivity())) {
								ui.id(R.id.detail_bookmark_button_icon).image(rssItem.getBookmarkResource()).visible();
							} else {
								ui.id(R.id.detail_bookmark_button_icon).gone();
							}
						}
						ui.id(R.id.detail_bookmark_button_icon).visible().clicked(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// Toggles the bookmark and refreshes the global bookmark list.
								// Removing a bookmark also pops the back stack, because this
								// screen only lists bookmarked items.
								if (!rssItem.isBookmark()) {
									rssItem.setBookmark(true);
									utils.addOrUpdatebookmark(rssItem, getActivity());
									Futurezone.bookmarks = utils.getAllBookmarks(getActivity());
									ui.id(R.id.detail_bookmark_button_icon).image(rssItem.getBookmarkResourceFilled()).visible();
									Toast.makeText(getActivity(), R.string.bookmark_toast, Toast.LENGTH_SHORT).show();
								} else {
									rssItem.setBookmark(false);
									utils.deleteBookmark(rssItem, getActivity());
									Futurezone.bookmarks = utils.getAllBookmarks(getActivity());
									
									Toast.makeText(getActivity(), R.string.bookmark_toast_remove, Toast.LENGTH_SHORT).show();
									
									Futurezone.instance.getSupportFragmentManager().popBackStackImmediate();
									
								}
							}
						});
					}
					super.onPageFinished(view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					ui.id(R.id.fragment_detail_loading_view).visible();
					super.onPageStarted(view, url, favicon);
				}
			});

			String mime = "text/html";
			String encoding = "utf-8";

			ui.id(R.id.detail_web_view).getWebView().loadDataWithBaseURL("file:///android_asset/", html, mime, encoding, null);

			// Started once the page's html is complete: the slideshows add their styles to it.
			fetcher.execute();
		}
		// Timer callbacks run on the timer's thread, so the cookie check is posted to the UI
		// thread; once isLoggedIn is true, later ticks do nothing. A new task is made on every
		// resume because onPause cancels the old one, and a cancelled TimerTask cannot be
		// scheduled again.
		cookieTimerTask = new TimerTask() {

			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if( !isLoggedIn ) {
							isLoggedIn = Futurezone.instance.checkForLoginCookie();
						}
					}
				});
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The web content is drawn on a white fragment background.
		getView().setBackgroundColor(Color.WHITE);
	}

	/**
	 * For each slideshow id of the article, gathers the stored images whose parentId matches,
	 * using files named <parentId>_<id>.jpg. It builds a Galleria div with its own CSS class and
	 * run script. The class index grows only for slideshows that have images, so with slides [7,
	 * 9] where only 9 has images, 9 gets galleria-0. The function is called from the background
	 * task.
	 */
	private void setSlideShows(ArrayList<SlideshowImage> allImages) {
		if (rssItem.getSlides() != null) {
			int galleriaIndex = 0;
			for (Integer slideId : rssItem.getSlides()) {
				
				String fullImages = "";
				int slides = 0;
				for (SlideshowImage slide : allImages) 
				{
					if (slideId == slide.parentId) {
											
						String imagename = slide.parentId+"_"+slide.id;
						
						try 
						{
							if(ImageStorage.checkifImageExists(imagename))
							{
								File file = ImageStorage.getImage("/"+imagename+".jpg");
								String path = file.getAbsolutePath();
								
								if (path != null) {
									
									fullImages += "<img title=\"Foto: "+slide.copyright+"\" src=\"file://" + path + "\">\n";
									slides++;
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				// A slideshow with no stored images gets no markup, so its tag stays unreplaced in
				// the page.
				if (slides != 0) {
					String slider =  "<div class=\"galleria-"+galleriaIndex+"\">\n" +
								fullImages +
								"</div>\n" +
								"        <script>\n" + 
								"            Galleria.loadTheme('file:///android_asset/galleria/themes/classic/galleria.classic.js');\n" +
								"Galleria.configure({\n" + 
								" autoplay: true,\n" +
								"fullscreenDoubleTap: true,\n" +
								"easing: 'galleria' });\n" + 
								"Galleria.run('.galleria-"+galleriaIndex+"');\n"+
								"        </script>";

					// Slideshow height is 250px, or 400px on large and extra-large screens.
					int height = 250;
					
					if (appUtils.isXLarge || appUtils.isLarge) {
						height = 400;
					}
					galleria = galleria + " .galleria-"+galleriaIndex+"{ width: 100%; height: "+height+"px; background: #000; margin-top: 10px; margin-bottom: 10px; }\n";
					
					galleriaIndex++;
					
					slideshows.put(slideId, slider);
				}
			}
			
			html = html.replace(" text-decoration: none;}", " text-decoration: none;}\n"+galleria);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the cookie polling; both fields are nulled so the next DownLoadTask can schedule
		// the task that onResume creates again.
		if( cookieTimer != null ) {
			cookieTimer.cancel();
			cookieTimer = null;
		}
		if( cookieTimerTask != null ) {
			cookieTimerTask.cancel();
			cookieTimerTask = null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The hosting activity must implement OnShareItem; doShare depends on this listener.
			onShareItemListener = (OnShareItem) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnShareItemListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		onShareItemListener = null;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.futurezone_share_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.action_share :
				this.doShare();
				handled = true;
				break;
			default :
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void doShare() {

		// The share text is the title, the short description and the URL on separate lines, and it
		// comes with a file produced by ui.makeSharedFile.
		String url = rssItem.getUrl();
		String text = rssItem.getTitle() + "\n" + rssItem.getShortDescription() + "\n" + rssItem.getUrl();
		final File file = ui.makeSharedFile(rssItem.getUrl(), this.getResources().getString(R.string.app_name) + ".png");

		this.onShareItemListener.share(text, file, url);
	}

	/**
	 * own AsyncTask for this fragment
	 */
	private class DownLoadTask extends AsyncTask<String, Void, ArrayList<RssItem>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Offline, only a toast is shown; the feed fetch still runs and may return null.
			if (appUtils.networkAvailableInfo(getActivity())) {
				ui.id(R.id.fragment_detail_loading_view).visible();
			} else {
				Toast.makeText(getActivity(), "Keine Netzwerkwerkverbindung.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected ArrayList<RssItem> doInBackground(String... params) {

			RssFeed rssFeed = new RssFeed(false);
			ArrayList<RssItem> rssItems = rssFeed.getFeed(params[0]);
			if (rssItems != null) {
				// Marks the fetched items that are already bookmarked, so the bookmark icon shows
				// the right state.
				rssItems = Futurezone.instance.setIsBookmarkFlag(rssItems);
			}
			return rssItems;
		}

		@Override
		protected void onPostExecute(ArrayList<RssItem> rssItems) {
			super.onPostExecute(rssItems);
			try {
				Map<String, String> extraHeader = new HashMap<String, String>();
				extraHeader.put("X-Mobile-App", "Android");

				// A null feed leaves the current page as it is. An empty list makes get(0) throw,
				// and the catch below swallows that.
				if (rssItems == null) {
					return;
				}
				rssItem = rssItems.get(0);
				linkUrl = rssItem.getLink();
				ui.id(R.id.detail_web_view).getWebView().loadUrl(linkUrl, extraHeader);

				// Polling starts immediately and repeats every 2000 ms, but only once per pause
				// cycle and only if onResume has created a task.
				if (cookieTimer == null && cookieTimerTask != null) {
					cookieTimer = new Timer();
					cookieTimer.schedule(cookieTimerTask, 0l, 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
