/*
 * Shows an RSS list for the feed URL passed in as an argument. newInstance stores the URL in the
 * arguments bundle, and onViewCreated reads it back and starts a SubTopicTask, which fetches the
 * feed off the UI thread and then binds the list adapter. The fetched list is kept in mRssItems,
 * so a tap can hand that list and the tapped position to Futurezone.instance.showDetailFragment.
 * onDestroyView cancels a pending task.
 */
package com.zallanex.fuzo.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.adapters.FuturezoneRssAdapter;
import com.zallanex.fuzo.rss.RssFeed;
import com.zallanex.fuzo.rss.RssItem;
import com.veldatro.android.lib.utils.Log;

import java.util.ArrayList;

public class SubtopicFragment extends BaseListFragment {
	/**
	 * Bundle key under which newInstance stores the feed URL and onViewCreated reads it.
	 */
	public static final String SUBKEY_URL = "SUBTOPICURL";

	private SubTopicTask topicsTask;
	private ProgressBar progressBar;

	private String topicURL;
	/**
	 * Assigned in onPostExecute and read by onListItemClick; it stays null until the task
	 * finishes, or if the fetch returned null.
	 */
	private ArrayList<RssItem> mRssItems;

	/**
	 * The URL travels in the arguments bundle rather than a field, so it is still there if the
	 * system re-creates the fragment.
	 */
	public static SubtopicFragment newInstance(String url) {
		SubtopicFragment subtopicsFragment = new SubtopicFragment();
		Bundle args = new Bundle();
		args.putString(SUBKEY_URL, url);
		subtopicsFragment.setArguments(args);
		return subtopicsFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_topics, null);
		progressBar = (ProgressBar) view.findViewById(R.id.list_progress_bar);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Falls back to an empty string when no URL was stored, so the task never receives null.
		topicURL = getArguments().getString(SUBKEY_URL, "");
		progressBar.setVisibility(View.VISIBLE);

		// A new task is created on each view creation because an AsyncTask instance can be
		// executed only once.
		topicsTask = new SubTopicTask();
		topicsTask.execute(topicURL);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.debug(this, "onDestroyView");
		// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the removed
		// view's progress bar and list are not touched. Clearing the field lets the next view
		// start its own task.
		if (topicsTask != null) {
			Log.debug(this, "cancelAsyncTask");
			topicsTask.cancel(true);
			topicsTask = null;
		}

	}

	private class SubTopicTask extends AsyncTask<String, Void, ArrayList<RssItem>> {
		@Override
		protected ArrayList<RssItem> doInBackground(String... params) {
			// Uses RssFeed(false), while TopicFragment uses RssFeed(true); what the flag changes
			// is decided inside RssFeed.
			RssFeed feed = new RssFeed(false);
			ArrayList<RssItem> items = feed.getFeed(params[0]);
			// Only a non-null list goes through setIsBookmarkFlag, which returns the list that is
			// kept; a null result is passed on as is.
			if (items != null){
				items = Futurezone.instance.setIsBookmarkFlag(items);
			}
			return items;
		}

		protected void onPostExecute(ArrayList<RssItem> rssItems) {
			super.onPostExecute(rssItems);
			// Stored before the adapter is built, so clicks index the same list that is shown.
			mRssItems = rssItems;
			progressBar.setVisibility(View.GONE);
			// Any exception while building or setting the adapter is printed and swallowed; the
			// progress bar has already been hidden by then.
			try {
				FuturezoneRssAdapter adapter = new FuturezoneRssAdapter(getActivity(), rssItems, "topics", false);
				setListAdapter(adapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Futurezone.instance.showDetailFragment(position, mRssItems);
	}
}
