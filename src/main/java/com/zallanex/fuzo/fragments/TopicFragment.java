/*
 * Lists top-level topics from one fixed feed in random order, and opens a subtopic feed for the
 * tapped topic. onViewCreated starts a TopicsTask that fetches the feed off the UI thread. Its
 * onPostExecute either shuffles the result and binds an adapter, or shows the no-content view when
 * the fetch returned null or binding threw. A tap derives a sub-feed URL from the item and passes
 * it to the hosting Futurezone activity's showSubtopicFragment. onDestroyView cancels a pending
 * fetch.
 */
package com.zallanex.fuzo.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.adapters.FuturezoneRssAdapter;
import com.zallanex.fuzo.rss.RssFeed;
import com.zallanex.fuzo.rss.RssItem;
import com.veldatro.android.lib.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TopicFragment extends BaseListFragment {

	private TopicsTask topicsTask;
	private ProgressBar progressBar;
	private TextView noContentView;
	/**
	 * Holds the shuffled list once it is loaded; click handling reads items from the ListView
	 * instead of this field.
	 */
	private List<RssItem> mRssItems;

	public static TopicFragment newInstance() {
		return new TopicFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both views are looked up here because onPostExecute switches between them.
		View view = inflater.inflate(R.layout.fragment_topics, null);
		progressBar = (ProgressBar) view.findViewById(R.id.list_progress_bar);
		noContentView = (TextView) view.findViewById(R.id.no_content);

		// Sets the activity's action bar to the default color each time this view is created.
		getActivity().getActionBar().setBackgroundDrawable(
				new ColorDrawable(getActivity().getResources().getColor(R.color.default_fz_color)));

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		progressBar.setVisibility(View.VISIBLE);

		topicsTask = new TopicsTask();
		// The topics feed URL is fixed here rather than passed as an argument.
		topicsTask.execute("https://news.example/powered/xml/rss-powered");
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
		// cancel(true) makes AsyncTask skip onPostExecute, so a fetch that finishes after the view
		// is gone does not touch it. Clearing the field lets a new view start fresh.
		if (topicsTask != null) {
			Log.debug(this, "cancelAsyncTask");
			topicsTask.cancel(true);
			topicsTask = null;
		}

	}

	private class TopicsTask extends AsyncTask<String, Void, ArrayList<RssItem>> {
		@Override
		protected ArrayList<RssItem> doInBackground(String... params) {
			// Uses RssFeed(true), unlike the subtopic and comments fetches, which pass false.
			RssFeed feed = new RssFeed(true);
			return feed.getFeed(params[0]);
		}

		protected void onPostExecute(ArrayList<RssItem> rssItems) {
			super.onPostExecute(rssItems);
			try {
				if (rssItems != null) {
					// The list is shuffled in place before it is stored and bound, so mRssItems
					// and the adapter share one order, and that order changes on every load.
					Collections.shuffle(rssItems);
					mRssItems = rssItems;
					progressBar.setVisibility(View.GONE);
					FuturezoneRssAdapter adapter = new FuturezoneRssAdapter(getActivity(), rssItems, "topics", true);
					setListAdapter(adapter);
				} else {
					// A null result leaves the list empty and shows the no-content text in place
					// of the spinner.
					noContentView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// Any exception from shuffling or binding ends the same way as a null result.
				noContentView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				e.printStackTrace();
			}
		}
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Takes the item from the ListView, so it is whatever the adapter reports for that
		// position.
		RssItem item = (RssItem) l.getItemAtPosition(position);

		String URL = item.getUrl();

		// The sub-feed is the item URL plus "/xml/rssd"; for example, an item URL ending in
		// "/science" yields ".../science/xml/rssd".
		Log.debug("TOPICFRAGMENT", URL+"/xml/rssd");

		((Futurezone) getActivity()).showSubtopicFragment(URL+"/xml/rssd");
	}
}
