/*
 * Lists items from one or two RSS feeds with pull-to-refresh and hands item clicks to the
 * listener. Arguments give a category and up to two feed URLs; onCreate reads them and starts
 * DownloadFeedTask before any view exists, and the swipe gesture or updateData start it again. The
 * task fetches both feeds off the main thread, marks bookmarked items and interleaves the second
 * feed into the first; on the main thread it then either shows the no-content view or inserts an
 * ad placeholder and installs a new adapter. currentItems keeps the list as shown, placeholder
 * included, for click handling.
 */
package com.zallanex.fuzo.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.adapters.FuturezoneRssAdapterWithAd;
import com.zallanex.fuzo.rss.RssFeed;
import com.zallanex.fuzo.rss.RssItem;
import com.zallanex.fuzo.utils.OnUpdateData;
import com.veldatro.android.lib.utils.Log;

import java.util.ArrayList;

public class RssFragment extends BaseListFragment implements OnUpdateData
{
	private static final String TAG = RssFragment.class.getSimpleName();
	
	private final static String FEED_URL_KEY = "url";
	private final static String FEED_URL2_KEY = "url2";
	private final static String CATEGORY_KEY = "tag";
	private DownloadFeedTask feedTask;
	private String category;
	private String feedUrl;
	private String feedUrl2;
	private ProgressBar progressBar;
	private boolean initLoadingDone = false;
	private TextView noContentView;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ArrayList<RssItem> currentItems;

	@Override
	public void updateData()
	{
		// Uses execute, the serial executor, whereas initiateRefresh uses the thread pool, so a
		// download started here waits behind other AsyncTasks queued with execute.
		feedTask = new DownloadFeedTask();
		feedTask.execute(feedUrl, feedUrl2);
	}
	
	/**
	 * Leaves FEED_URL2_KEY unset, so fetch reads null for the second URL and the task skips the
	 * second feed.
	 */
	public static RssFragment newInstance(String category, String feedUrl)
	{
		RssFragment fragment = new RssFragment();
        Bundle args = new Bundle();
        Log.debug(TAG, "Feed URL: " + feedUrl);
        args.putString(CATEGORY_KEY, category);
        args.putString(FEED_URL_KEY, feedUrl);
        fragment.setArguments(args);
        return fragment;
	}
	
	public static RssFragment newInstance(String category, String feedUrl, String feedUrl2)
	{
		RssFragment fragment = new RssFragment();
        Bundle args = new Bundle();
        args.putString(CATEGORY_KEY, category);
        args.putString(FEED_URL_KEY, feedUrl);
        args.putString(FEED_URL2_KEY, feedUrl2);
        fragment.setArguments(args);
        return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fetch();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.debug(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_rss_list, null);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		mSwipeRefreshLayout.setColorScheme(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
		progressBar = (ProgressBar) view.findViewById(R.id.list_progress_bar);
		noContentView = (TextView) view.findViewById(R.id.no_content);
		
		// The bar is only made visible before the first download completes; onPostExecute hides it
		// and sets initLoadingDone.
		if(!initLoadingDone)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				initiateRefresh();
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	private void fetch()
	{
		if(getArguments() != null)
        {
        	category = getArguments().getString(CATEGORY_KEY);
        	Log.debug(TAG, "category: " + category);
        	feedUrl = getArguments().getString(FEED_URL_KEY);
        	feedUrl2 = getArguments().getString(FEED_URL2_KEY);
        }
		// Without a first URL no download starts and the list stays empty.
		if (feedUrl != null)
		{
			initiateRefresh();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.debug(TAG, "onPause");
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		Log.debug(this, "onDetach");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.debug(this, "onDestroy");
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Log.debug(this, "onDestroyView");
		// Cancelling means onPostExecute does not run for this task, so it will not touch the
		// views after they are gone.
		if(feedTask != null)
		{
			Log.debug(this, "cancelAsyncTask");
			feedTask.cancel(true);
			feedTask = null;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// Positions count the ad placeholder at index 1, and the listener gets that same list, so
		// click indices line up with its entries.
		if(currentItems != null)
		{
			listener.onRssItemSelected(position, currentItems);
		}
	}
	
	private void initiateRefresh()
	{
		feedTask = new DownloadFeedTask();
		feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedUrl, feedUrl2);
	}
	
	private void onRefreshComplete(ArrayList<RssItem> items)
	{	
		// Skipped when the fragment is no longer attached, since the adapter needs the activity as
		// its context.
		if(getActivity() != null)
		{
			RssItem itemAdPlaceholder = new RssItem();
			// Needs at least one item in the list, which onPostExecute makes sure of.
			items.add(1, itemAdPlaceholder);
			
			FuturezoneRssAdapterWithAd adapter = new FuturezoneRssAdapterWithAd(getActivity(), items, category, false);
			setListAdapter(adapter);
			currentItems = items;

			if (mSwipeRefreshLayout != null)
			{
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}
	}
	
	
	private class DownloadFeedTask extends AsyncTask<String, Void, ArrayList<RssItem>>
	{
		@Override
		protected ArrayList<RssItem> doInBackground(String... params)
		{
			// Raises both the Java and the process-level thread priority for the download.
			Thread.currentThread().setPriority(	Thread.MAX_PRIORITY);
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
			Log.debug(TAG, "FeedUrl: " + params[0]);
			Log.debug(TAG, "FeedUrl2: " + params[1]);
			
			RssFeed feed = new RssFeed(false);
			ArrayList<RssItem> items = feed.getFeed(params[0]);
			ArrayList<RssItem> items2 = new ArrayList<RssItem>();
			// With no second URL items2 stays an empty list, which the merge check below treats
			// the same as a failed second fetch.
			if(params[1] != null)
			{
				items2 = feed.getFeed(params[1]);
			}

			if(items != null)
			{
				items = Futurezone.instance.setIsBookmarkFlag(items);
			}

			// Merging needs a non-null first list and a non-empty second; otherwise the first
			// list, possibly null, is returned as it is.
			if(items2 != null && !items2.isEmpty() && items != null)
			{
				items2 = Futurezone.instance.setIsBookmarkFlag(items2);
				items = clownListMergeMakesNoSenseAtAll(items, items2);
			}
			
			return items;
		}

		@Override
		protected void onPostExecute(ArrayList<RssItem> items)
		{
			if(progressBar != null)
			{
				progressBar.setVisibility(View.GONE);
			}
			
			initLoadingDone = true;
			
			if(items != null && !items.isEmpty())
			{
				onRefreshComplete(items);
			}
			else
			{
				// A null result or an empty list shows the no-content view.
				noContentView.setVisibility(View.VISIBLE);
				Log.error(TAG, "items are empty");
			}
		}
		
		/*
		 * Hardcoded as hell list mix
		 */
		private ArrayList<RssItem> clownListMergeMakesNoSenseAtAll(ArrayList<RssItem> list1, ArrayList<RssItem> list2)
		{
			// Builds the mixed list: the first 7 items of list1 (fewer if it is shorter), then
			// list2.size()/2 rounds of 2 from list2 followed by 3 from list1 while enough remain,
			// then the rest of list1 and then the rest of list2. For 10 and 5 items: L1 0-6, L2
			// 0-1, L1 7-9, L2 2-3, then L2 4.
			ArrayList<RssItem> mergedList = new ArrayList<RssItem>();
			
			int offsetList1 = Math.min(7, list1.size());
			int offsetList2 = 0;
			ArrayList<RssItem> bufferList = new ArrayList<RssItem>(list1.subList(0, offsetList1));
			mergedList.addAll(bufferList);
			bufferList.clear();
			
			// list2.size()/2 is integer division before ceil, so 5 items give 2 rounds and the odd
			// item is appended after the loop.
			for(int i = 0; i < Math.ceil(list2.size()/2); i++)
			{
				if(offsetList2+2 <= list2.size())
				{
					ArrayList<RssItem> bufferList1 = new ArrayList<RssItem>(list2.subList(offsetList2, offsetList2+2));
					mergedList.addAll(bufferList1);
					bufferList1.clear();
					offsetList2 = offsetList2+2;
				}
				
				// A round skips list1 when fewer than 3 of its items remain, leaving them for the
				// tail append below.
				if(offsetList1+3 <= list1.size())
				{
					ArrayList<RssItem> bufferList1 = new ArrayList<RssItem>(list1.subList(offsetList1, offsetList1+3));
					mergedList.addAll(bufferList1);
					bufferList1.clear();
					offsetList1 = offsetList1+3;
				}
			}
			
			if(list1.size() > offsetList1)
			{
				ArrayList<RssItem> bufferList1 = new ArrayList<RssItem>(list1.subList(offsetList1, list1.size()));
				mergedList.addAll(bufferList1);
				bufferList1.clear();
			}
			
			if(list2.size() > offsetList2)
			{
				ArrayList<RssItem> bufferList1 = new ArrayList<RssItem>(list2.subList(offsetList2, list2.size()));
				mergedList.addAll(bufferList1);
				bufferList1.clear();
			}
			
			return mergedList;
		}
	}
}
