/*
 * Shows the details of the first item of an RSS feed whose URL arrives in the fragment arguments,
 * and lets the user bookmark it, attach a comment and share it. onResume downloads the feed in a
 * background task, stores it in items and fills in the image, title, author, HTML description,
 * date and category. If the item is flagged as bookmarked, the saved bookmark with the same guid
 * supplies the stored comment. The bookmark and save buttons wired in onStart write the item
 * through AppUtils and reload the shared Futurezone.bookmarks list. Sharing goes through the
 * attached activity, which must implement OnShareItem.
 */
package com.zallanex.fuzo.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.AppUtils;
import com.zallanex.fuzo.core.BaseFragment;
import com.zallanex.fuzo.core.OnShareItem;
import com.zallanex.fuzo.rss.RssFeed;
import com.zallanex.fuzo.rss.RssItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying a single fragment for the details of an {@link RssItem} that was clicked from another list view.
 * The details shown include the image, title, description, publication date and category.
 */
public class SimpleDetailFragment extends BaseFragment {

    /**
     * Bundle key for the feed URL, written by newInstance and read in onResume.
     */
    public static final String FEEDURL = "FEEDURL";

    /**
     * The position of the selected item in the feed.
     */
	public static final int position = 0;
	/**
	 * Filled by the fetch task's onPostExecute. It stays null until then, and it can be null or
	 * empty if the download fails.
	 */
	private List<RssItem> items;
    private String feedUrl;
    /**
     * Background download. It is cancelled in onDestroy so that its onPostExecute does not run
     * afterwards.
     */
    private AsyncTask fetcher;
    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    OnShareItem onShareItemListener;

    private static final String GIGYA_CATEGORY_ID = "Newsroom Articles";


    /**
     * Create a new instance for the {@link SimpleDetailFragment} fragment
     * with the given URL.
     * @param feedURL The {@link String} URL of the feed
     * @return The {@link BaseFragment}.
     */
    public static BaseFragment newInstance(String feedURL) {
        SimpleDetailFragment f = new SimpleDetailFragment();
        Bundle args = new Bundle();
        args.putString(FEEDURL, feedURL);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fetcher != null) {
            fetcher.cancel(true);
            fetcher = null;
        }
    }
    @Override
    protected int onCreateViewWithId() {
        return R.layout.fragment_search_detail;
    }

    @Override
    public void onStart() {
    	super.onStart();

        final AppUtils utils = AppUtils.getInstance();

        /*
         * Set a click listener for the Bookmark button that bookmarks the current item.
         * Bookmarking means saving the current item in an internal database.
         */
        ui.id(R.id.detail_bookmark_button).clicked(new View.OnClickListener() {
            // Sets the bookmark flag, stores the item and reloads the shared bookmark list. It
            // then swaps the button for the comment form and scrolls down to it.
            public void onClick(View v) {
                items.get(position).setBookmark(true);
                utils.addOrUpdatebookmark(items.get(SimpleDetailFragment.position), getActivity());
                Futurezone.bookmarks = utils.getAllBookmarks(getActivity());
                ui.id(R.id.detail_bookmark_button).gone();
                ui.id(R.id.detail_comment_form).visible();
                ((ScrollView) ui.id(R.id.detail_scroll_view).getView()).fullScroll(ScrollView.FOCUS_DOWN);
                Toast.makeText(getActivity(), R.string.bookmark_toast, Toast.LENGTH_SHORT).show();
            }
        });

        /*
         * Set a click listener for the Save button that bookmarks the current item with a user comment.
         */
        ui.id(R.id.detail_comment_save_button).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                // Stores the typed comment on the same item and saves it again through
                // addOrUpdatebookmark, so the stored record is updated.
                String comment = ui.id(R.id.detail_comment_edit_text).getText().toString();
                items.get(position).setUserComment(comment);
                utils.addOrUpdatebookmark(items.get(SimpleDetailFragment.position), getActivity());
                Futurezone.bookmarks = utils.getAllBookmarks(getActivity());
                Toast.makeText(getActivity(), R.string.bookmark_note_toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Needed so that onCreateOptionsMenu runs and the share action is added.
        setHasOptionsMenu(true);

        ActionBar aBar = getActivity().getActionBar();
        aBar.setBackgroundDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.default_fz_color)));

	    // The URL is read again and the feed downloaded again on every resume.
	    feedUrl = getArguments().getString(FEEDURL);
        fetcher = new AsyncTask<Object, Boolean, ArrayList<RssItem>>() {

            @Override
            protected ArrayList<RssItem> doInBackground(Object... params) {
                RssFeed feed = new RssFeed();
                return feed.getFeed(feedUrl);
            }

            protected void onPostExecute(ArrayList<RssItem> feedList) {
            	super.onPostExecute(feedList);

                items = feedList;
                // The loading view is hidden even on failure. A null or empty result returns early
                // and leaves the real view hidden.
                ui.id(R.id.fragment_detail_loading_view).visibility(View.INVISIBLE);
                if (items == null || items.isEmpty()) return;
                ui.id(R.id.fragment_detail_real_view).visible();

                // Display details of the selected item
                if(items.get(position).getEnclosure() != null)
                ui.id(R.id.detail_image).progress(R.id.detail_item_image_progress)
                        .image(items.get(position).getEnclosure().getUrl(), true, true);
                else ui.id(R.id.detail_image).gone();
                ui.id(R.id.detail_title).text(items.get(position).getTitle());
                ui.id(R.id.detail_author).text(items.get(position).getAuthor());
                // Html.fromHtml renders the description markup. LinkMovementMethod makes its links
                // clickable, and they are coloured with the item's category colour.
                ui.id(R.id.detail_description).text(Html.fromHtml(items.get(position).getDescription()));
                ui.id(R.id.detail_description).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
                ui.id(R.id.detail_description).getTextView().setLinkTextColor(items.get(position).getCategoryColor());

                // Show author and publication date
                ui.id(R.id.detail_pub_date).text(items.get(position).getAuthor() + "," + items.get(position).getPubDate());

                // Show the item's category
                ui.id(R.id.detail_category).text(items.get(position).getCategory());

                //if Item is Bookmark, load user comment
                if(items.get(position).isBookmark()){
                    // Takes the first saved bookmark whose guid equals this item's guid and shows
                    // that bookmark's comment.
                    if (Futurezone.bookmarks != null) {
                        for (RssItem bookmark : Futurezone.bookmarks) {
                            if(bookmark.getGuid().equals(items.get(position).getGuid())){
                                // Remove bookmark button and Display saved comment
                                ui.id(R.id.detail_bookmark_button).gone();
                                showCommentForm(bookmark);
                            break;
                            }
                        }
                    }
                }

            }

        };
        fetcher.execute();
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the fragment's root view background to white once the activity is created.
        getView().setBackgroundColor(Color.WHITE);
    }

    private void showCommentForm(RssItem item){
        ui.id(R.id.detail_comment_form).visible();
        ui.id(R.id.detail_comment_edit_text).text(item.getUserComment());
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
		// Fails at attach time if the host activity does not implement OnShareItem, instead of
		// failing later when the user shares.
		try {
			onShareItemListener = (OnShareItem) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnShareItemListener");
		}
	}

    @Override
    public void onDetach() {
    	super.onDetach();
		onShareItemListener = null;
	}

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.futurezone_share_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true when the share action was handled; other items go to the superclass.
        boolean ret = false;
        switch(item.getItemId()) {
            case R.id.action_share:
                doShare();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
	}

    private void doShare() {
        // Does nothing until the feed has loaded at least one item.
        if (items == null || items.isEmpty()) return;
    	String link = items.get(position).getUrl();
        // The message is the title, short description and URL on separate lines.
        String message = items.get(position).getTitle() + "\n" + items.get(position).getShortDescription() + "\n" + items.get(position).getUrl();
        // When the item has an enclosure, ui.makeSharedFile is given its URL and a file name of
        // the app name plus ".png". Without an enclosure the file is null.
        File file = items.get(position).getEnclosure() == null ? null
                : ui.makeSharedFile(items.get(position).getEnclosure().getUrl(), getResources().getString(R.string.app_name) + ".png");

        onShareItemListener.share(message, file, link);
	}
}
