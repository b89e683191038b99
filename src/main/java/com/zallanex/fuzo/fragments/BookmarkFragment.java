/*
 * Shows the user's saved articles in a list backed by the shared static bookmark list, which other
 * screens replace when a bookmark is added or removed. onCreate builds the adapter over that list.
 * setUserVisibleHint and onResume both read the current list again, so the screen reflects changes
 * made elsewhere. A null shared list is shown as an empty one. Tapping an entry hands its position
 * and the whole list to the main activity to open it.
 */
package com.zallanex.fuzo.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.adapters.FuturezoneRssAdapter;
import com.zallanex.fuzo.rss.RssItem;
import com.veldatro.android.lib.utils.Log;

import java.util.ArrayList;

public class BookmarkFragment extends BaseListFragment {

	private static final String TAG = BookmarkFragment.class.getSimpleName();
	
	/**
	 * Category tag handed to the adapter for every bookmark row.
	 */
	private static final String CATEGORY = "BOOKMARK";
	private LinearLayout linearLayout;
	private ArrayList<RssItem> currentBookmarks;
	private FuturezoneRssAdapter adapter;

	public static BookmarkFragment newInstance() {
		return new BookmarkFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps a reference to the shared list, so a later reassignment of the static field is
		// only seen after it is read again.
		currentBookmarks = Futurezone.bookmarks;
		
		if(currentBookmarks == null)
			currentBookmarks = new ArrayList<RssItem>();

		adapter = new FuturezoneRssAdapter(getActivity(), currentBookmarks,
				CATEGORY, false);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bookmark_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// set background color
		getView().setBackgroundColor(Color.WHITE);
		getActivity()
				.getActionBar()
				.setTitle(
						Html.fromHtml(getActivity().getResources().getString(
								R.string.menu_bookmarks)));
		getActivity().getActionBar().setBackgroundDrawable(
				new ColorDrawable(getActivity().getResources().getColor(
						R.color.default_fz_color)));

		// Records the default colour in shared state so other screens can read back the action bar
		// colour in use.
		Futurezone.currentColor = R.color.default_fz_color;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// This hint can arrive before the view exists, and nothing is refreshed in that case.
		if (getView() != null) {
			
			//refresh bookmarks
			currentBookmarks = Futurezone.bookmarks;
			
			if(currentBookmarks != null){
				for (RssItem rssItem : currentBookmarks) {
					Log.debug(TAG, "current: " + rssItem.getTitle() + "comment :" +rssItem.getUserComment());
				}
			}else{
				currentBookmarks = new ArrayList<RssItem>();
			}
			// The adapter is handed the freshly read list, or an empty one when the shared field
			// is null.
			adapter.dataSetChanged(currentBookmarks);

		}
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Passes the list this screen is showing, so the position indexes the same entries the
		// user sees.
		if (currentBookmarks != null) {
			Futurezone.instance.onRssItemBookmarkSelected(position,
					currentBookmarks);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// adapter is null only if onCreate has not run, and then there is nothing to refresh.
			if (adapter == null)
				return;

			// update bookmark list
			currentBookmarks = Futurezone.bookmarks;
			// A null list shows an empty list, as in setUserVisibleHint.
			if (currentBookmarks == null) {
				currentBookmarks = new ArrayList<RssItem>();
			}

			// A new adapter is built rather than the old one being notified, so the list shown
			// after returning matches the shared list even if it was replaced while paused.
			adapter = new FuturezoneRssAdapter(getActivity(), currentBookmarks, CATEGORY, false);
			setListAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
