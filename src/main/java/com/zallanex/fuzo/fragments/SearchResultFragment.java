/*
 * Runs a search against a remote Atom query service for the query passed in the arguments and
 * shows the matching entries in a list that loads more pages as the user scrolls. onResume starts
 * a task that loads the first page of up to 20 entries into atomEntries, builds the adapter and
 * attaches the click and scroll listeners. Reaching the bottom of the list calls
 * fetchMoreSearchItems with the current entry count as the skip offset, and its AtomTask appends
 * the new page. The fields fetch, loadable, hideProgress, currentProgressView and
 * currentProgressEntry are shared by the scroll listener, the adapter's fillView and the task
 * callbacks; together they control the spinner on the last row and whether another page is
 * requested. Tapping an entry downloads its RSS form and hands it to the hosting activity.
 */
package com.zallanex.fuzo.fragments;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.BaseFragment;
import com.zallanex.fuzo.rss.RssFeed;
import com.zallanex.fuzo.rss.RssItem;
import com.veldatro.android.lib.utils.Log;
import com.veldatro.android.lib.utils.ModelAdapter;
import com.veldatro.android.lib.utils.UiQuery;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment for displaying the results of a search query.
 *
 */
public class SearchResultFragment extends BaseFragment {

	/**
	 * Bundle key under which newInstance stores the query and onCreate reads it back.
	 */
	private static final String SQUERY = "sQuery";
	private static final String TAG = SearchResultFragment.class.getSimpleName();
	private List<SyndEntry> atomEntries;
    private String sQuery;
    private ModelAdapter adapter;
    private ListView listView;
    private   int atomFeedSize;
    /**
     * Cleared only when a later page comes back null or empty. While it is false, the scroll
     * listener neither shows the spinner nor requests another page.
     */
    private boolean loadable;
    /**
     * The last visible row that shows the paging spinner. hideCurrentProgressView hides the
     * spinner and clears this field.
     */
    public View currentProgressView;
    /**
     * Model object of that row. fillView and hideCurrentProgressView compare against it by
     * reference.
     */
    public Object currentProgressEntry;
    /**
     * Set when a page has been applied and cleared when the scroll listener starts a request.
     * Since onScroll fires repeatedly, this allows only one request per arrival at the bottom.
     */
    public boolean fetch;
    private AsyncTask fetcher;
    /**
     * Set once a page returns fewer than the 20 entries requested. From then on fillView keeps the
     * spinner hidden.
     */
    private boolean hideProgress = false;
    /**
     * Paging task. fetchMoreSearchItems replaces it each time, and onPause and onDestroy cancel
     * it.
     */
    private AtomTask atomTask;

    /**
     * Create a new instance for the {@link SearchResultFragment} fragment
     * with the given query.
     * @param sQuery The {@link String} of which the query will be build
     * @return The {@link BaseFragment}.
     */
    public static BaseFragment newInstance(String sQuery) {
        SearchResultFragment f = new SearchResultFragment();
        Bundle b = new Bundle();
        b.putString(SQUERY, sQuery);
        f.setArguments(b);
        return f;
    }

    @Override
    protected int onCreateViewWithId() {
        return R.layout.fragment_searchresult;
    }

    @Override
    public void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        // Expects arguments set through newInstance. Without them getArguments() returns null and
        // this line throws.
        sQuery = getArguments().getString(SQUERY);
        loadable = true;
        // Starts empty, so AtomTask results are ignored until the initial load has replaced this
        // list.
        atomEntries = new ArrayList<SyndEntry>();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelled tasks get onCancelled instead of onPostExecute, so no callback touches views
        // after the pause. onResume starts a fresh initial load when the fragment returns.
        if (atomTask != null) {
        	atomTask.cancel(true);
        	atomTask = null;
        }
        if (fetcher != null) {
            fetcher.cancel(true);
            fetcher = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (atomTask != null) {
        	atomTask.cancel(true);
        	atomTask = null;
    	}
    }

    /**
     * Downloads one page of results off the UI thread and, on the UI thread, appends it to the
     * list that is already shown.
     */
    public class AtomTask extends AsyncTask<Void, Void, List<SyndEntry>>  {

    	private String queryString;

    	public AtomTask(String queryString) {
    		super();
    		this.queryString = queryString;

    	}

        /**
         * Returns the feed's entries, or null on a network, feed-parsing or class-initialisation
         * error. The loop only logs each title.
         */
        protected List<SyndEntry> doInBackground(Void... params) {

        	List<SyndEntry> entries;
        	try {

        		URL url = new URL(queryString);
        		HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
        		SyndFeed feed = buildNewSyndFeed(httpCon);

        		entries = feed.getEntries();
        		Iterator<SyndEntry> itEntries = entries.iterator();

        		while (itEntries.hasNext()) {
                    SyndEntry syndE = itEntries.next();
                    Log.verbose(SearchResultFragment.this, "Entry title: "+ syndE.getTitle());
                }
        	} catch (IOException e) {
        			entries = null;
					e.printStackTrace();
			} catch (FeedException e) {
					entries = null;
					e.printStackTrace();
			} catch (ExceptionInInitializerError e) {
				entries = null;
				e.printStackTrace();
			}

        	return entries;
    	}

        protected void onPostExecute(List<SyndEntry> syndEntries) {
        	// Applied only when a first page already exists. Example: with 20 entries shown and a
        	// page of 7 returned, hideProgress becomes true, the list grows to 27 and fetch is
        	// re-armed. A null or empty page instead hides the spinner and sets loadable to false,
        	// so paging stops.
        	if (atomEntries.size() > 0) {
            	if (syndEntries != null && syndEntries.size() > 0) {
            		if (syndEntries.size() < 20) {
                		hideProgress = true;
                	}
            		atomEntries.addAll(syndEntries);
                	adapter.changeModelList(atomEntries);
                	hideCurrentProgressView();
                	// Lets the scroll listener request the following page the next time the bottom
                	// is reached.
                	toggleFetch(true);
                } else {
                	hideProgress = true;
                	hideCurrentProgressView();
                	loadable = false;
                }
        	}
        	super.onPostExecute(syndEntries);
    	}

        protected void onCancelled() {
        	super.onCancelled();
        }
    }

    /**
     * Form-encodes the query as UTF-8, so spaces become '+'. A null query returns null, which
     * string concatenation turns into the text "null". UTF-8 is always supported, so the exception
     * branch is not expected to run.
     */
    private static String encodeQuery(String query) {
    	if (query == null) {
    		return null;
    	}
    	try {
    		return URLEncoder.encode(query, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		throw new IllegalStateException(e);
    	}
    }

    /**
     * Starts an AtomTask for the first page. AtomTask.onPostExecute discards that result while
     * atomEntries is still empty.
     */
    public void getInitialSearchItems (String query) {
    	String encodedQuery = encodeQuery(query);
    	atomTask = new AtomTask("http://search.example/inapp/news/cmis/all/query?supports-generic-results=true&maxItems=20&q=" + encodedQuery);
    	Log.info(TAG, "Loading URL: http://search.example/inapp/news/cmis/all/query?supports-generic-results=true&maxItems=20&q=" + encodedQuery);
    	atomTask.execute();
    }

    /**
     * Cancels any running page task before starting a new one at offset skipCount. The scroll
     * listener passes atomEntries.size(); for example, 20 after the first page, so the service
     * skips the entries already shown.
     */
    public void fetchMoreSearchItems (String query, int skipCount) {
    	if (atomTask != null) {
        	atomTask.cancel(true);
        	atomTask = null;
    	}
    	String encodedQuery = encodeQuery(query);
    	atomTask = new AtomTask("http://search.example/inapp/news/cmis/all/query?supports-generic-results=true&maxItems=20&q=" +  encodedQuery + "&skipCount=" + skipCount);
    	Log.info(this, "http://search.example/inapp/news/cmis/all/query?supports-generic-results=true&maxItems=20&q=" + encodedQuery + "&skipCount=" + skipCount + "1");
    	atomTask.execute();
    }

    /**
     * Hides the spinner in the recorded row. It then searches only the visible positions for the
     * row whose item is currentProgressEntry and rebinds it through the adapter, so fillView
     * reapplies the spinner state. The child index is i - start because getChildAt counts from the
     * first visible row.
     */
    public void hideCurrentProgressView() {
    	if(currentProgressView != null)
		{
			currentProgressView.findViewById(R.id.search_progress).setVisibility(View.GONE);
			currentProgressView = null;
			int start = listView.getFirstVisiblePosition();
			int j = listView.getLastVisiblePosition();
			for(int i = start; i <= j; i++) {
				if(currentProgressEntry == listView.getItemAtPosition(i)) {
					View view = listView.getChildAt(i-start);
					listView.getAdapter().getView(i, view, listView);
					break;
				}
			}
		}
		currentProgressEntry = null;
    }

    // Collapse the search action view
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// findItem returns null if the inflated menu has no action_search item.
		MenuItem item = menu.findItem(R.id.action_search);

		MenuItemCompat.collapseActionView(item);

	}

    @Override
    public void onResume() {
        super.onResume();
        ActionBar aBar = getActivity().getActionBar();
	    aBar.setBackgroundDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.default_fz_color)));
	    // Initial load. doInBackground replaces atomEntries with the first page and returns false
	    // on any caught error. onPostExecute runs on the UI thread and builds the list.
	    fetcher = new AsyncTask<Object, Boolean, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {

            	try {

            		String encodedQuery = encodeQuery(sQuery);
            		URL url = new URL("http://search.example/inapp/news/cmis/all/query?supports-generic-results=true&maxItems=20&q="+ encodedQuery);
                    Log.info(TAG, "Loading URL: http://search.example/inapp/news/cmis/all/query?supports-generic-results=true&maxItems=20&q="+ encodedQuery);

            		HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                    SyndFeed feed = buildNewSyndFeed(httpCon);

            		// Replaces the list created in onCreate. The adapter and later appends work on
            		// the list returned by the feed library.
            		atomEntries = feed.getEntries();


            	} catch (IOException e) {
            			e.printStackTrace();
            			return false;
				} catch (FeedException e) {
						e.printStackTrace();
						return false;
				} catch (ExceptionInInitializerError e) {
					e.printStackTrace();
					return false;
				}

            	return true;
            }

            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                ui.id(R.id.search_result_loading_view).visibility(View.GONE);

                // On failure atomEntries keeps its previous content. If it is still empty, both
                // the no-results layout and the error toast appear.
                if(atomEntries.size() == 0) {
                   ui.id(R.id.search_no_results_layout).visibility(View.VISIBLE);
                }
                if(!aBoolean) {
                     Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                } else if (atomEntries.size() != 0) {
                	 	ui.id(R.id.search_result_real_view).visibility(View.VISIBLE);
                	 	fetch = true;
                	 	int i = atomEntries.size();
                        listView= ui.id(R.id.result_list).getListView();

                        // A first page under 20 entries is the only page, so the bottom spinner is
                        // suppressed from the start.
                        if (i < 20) {
                        	hideProgress = true;
                        }

                        // Spinner visibility is set on every bind because recycled rows keep their
                        // old state. It is visible only on the row whose model is
                        // currentProgressEntry, and only while hideProgress is false.
                        adapter = new ModelAdapter<SyndEntry>(getActivity(), R.layout.search_result_item, atomEntries) {

                            @Override
                            protected void fillView(int position, SyndEntry model, View view, UiQuery row) {
                            	row.id(R.id.result_title).getTextView().setText(model.getTitle());
                            	row.id(R.id.result_title).getView().setTag(model.getTitle());

                            	if (currentProgressEntry != null) {
                            		if (currentProgressEntry == model ) {
                            			if(!hideProgress)
                                            row.id(R.id.search_progress).visibility(View.VISIBLE);
                                        else
                                            row.id(R.id.search_progress).visibility(View.GONE);
                            		} else {
                            			 row.id(R.id.search_progress).visibility(View.GONE);
                            		}
                            	} else {
                            		row.id(R.id.search_progress).visibility(View.GONE);
                            	}
                            }
                        };
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The entry's link with "/xml/rssd" appended is downloaded as an
								// RSS feed. The position is passed as a string because the task
								// takes String parameters.
								SyndEntry e = (SyndEntry) parent.getItemAtPosition(position);
								String link = e.getLink();
								Log.info(SearchResultFragment.this, "Link: "+link+"/xml/rssd");
								DownloadFeedTask feedTask = new DownloadFeedTask();
								feedTask.execute(link+"/xml/rssd", String.valueOf(position));

							}
						});

                        listView.setOnScrollListener(new AbsListView.OnScrollListener()  {

							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {

							}

							@Override
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
									int totalItemCount) {
								// Treats the list as at the bottom when the last adapter position
								// is visible and its row's bottom edge lies within the list
								// height. This reads the last child view, so it expects at least
								// one row to be laid out.
								if (listView.getLastVisiblePosition() == listView.getAdapter().getCount() -1 &&
						                listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight())
						        {
						            //It is scrolled all the way down here
									currentProgressView = listView.getChildAt(listView.getChildCount() - 1);
									UiQuery ui = new UiQuery(currentProgressView);
									if(loadable) ui.id(R.id.search_progress).getView().setVisibility(View.VISIBLE);

									// Records the last model object so that fillView and
									// hideCurrentProgressView can find its row again after the
									// rows are rebound.
									currentProgressEntry = adapter.getItem(adapter.getCount() - 1);


									if (fetch && loadable) {
										fetch = false;
                                        // The skip offset equals the number of entries already
                                        // loaded.
                                        fetchMoreSearchItems(sQuery, atomEntries.size());
                                        Log.info(SearchResultFragment.this, "List bottom reached, fetch more");
									}
								}

							}
                    	});
                 }
            }
        };
        fetcher.execute();
    }

    /**
     * Replaces the adapter's model list on the UI thread. This needs the adapter that the initial
     * load creates.
     */
    public void addEntries(final List<SyndEntry> entries) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.changeModelList(entries);
            }
        });
    }

    public void toggleFetch(boolean fetch) {
    	this.fetch = fetch;
    }

    /**
     * Parses the connection's response into a feed while the thread's context class loader is
     * temporarily set to SyndFeed's own loader. Classes the feed library looks up through the
     * context loader are therefore resolved there. The finally block disconnects and restores the
     * previous loader even if parsing throws.
     */
    public SyndFeed buildNewSyndFeed(HttpURLConnection httpCon) throws IOException, ExceptionInInitializerError, FeedException, NullPointerException{

    	SyndFeed out;
    	ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader (SyndFeed.class.getClassLoader());
        try {
        	SyndFeedInput input = new SyndFeedInput();
        	out = input.build(new XmlReader(httpCon));
        } finally {
        	httpCon.disconnect();
        	Thread.currentThread().setContextClassLoader (old);
        }

    	return out;
    }
    

    /**
     * Downloads a tapped entry's RSS items in the background and opens the detail screen with
     * them.
     */
    private class DownloadFeedTask extends AsyncTask<String, Void, ArrayList<RssItem>> {
    	int position = 0;

		// Downloads the XML feed and saves it to an ArrayList of RssItems
		@Override
		protected ArrayList<RssItem> doInBackground(String... params) {
			RssFeed feed = new RssFeed(false);
			ArrayList<RssItem> items = feed.getFeed(params[0]);
			position = Integer.parseInt(params[1]);
			return items;
		}

		/**
		 * Callback function after completion of download task
		 */
		@Override
		protected void onPostExecute(ArrayList<RssItem> rssItems) {
			super.onPostExecute(rssItems);

			// Check if item is possibly bookmarked
			if(rssItems != null) {
				// Marks items that are already bookmarked before they are shown.
				rssItems = Futurezone.instance.setIsBookmarkFlag(rssItems);
			}
			// getActivity() is null if the fragment was detached during the download; the result
			// is then dropped.
			Futurezone fragmentAct = (Futurezone) getActivity();
			if (fragmentAct != null)
				fragmentAct.showSearchResultDetailFragment(0, rssItems);
		}
	}
}
