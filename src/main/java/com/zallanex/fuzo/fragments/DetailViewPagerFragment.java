/*
 * Shows the current feed items as swipeable detail pages and shares the page on screen from the
 * options menu. Each resume reads the start position and bookmark flag from the arguments, takes
 * the item list from the hosting Futurezone activity and builds a fresh SectionsPagerAdapter over
 * it, which makes one bookmark or regular detail page per item. DepthPageTransformer animates
 * swipes, and doShare maps the pager's current index back into the same list to build what gets
 * shared. The host activity must implement OnShareItem, which onAttach checks and onDetach drops.
 */
package com.zallanex.fuzo.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.BaseFragment;
import com.zallanex.fuzo.core.OnShareItem;
import com.zallanex.fuzo.rss.RssItem;

import java.io.File;
import java.util.ArrayList;

public class DetailViewPagerFragment extends BaseFragment
{
	private final static String POSITION_KEY = "position_key";
	private final static String BOOKMARK_KEY = "bookmark_key";
	private boolean isBookmark = false;
	
	private ViewPager mViewPager;
	private ArrayList<RssItem> items;
	private int position;
	OnShareItem onShareItemListener;
	
	/**
	 * Leaves BOOKMARK_KEY unset, so onResume reads the Bundle default of false and the pager shows
	 * regular detail pages.
	 */
	public static BaseFragment newInstance(int currentPosition)
	{
		DetailViewPagerFragment detailViewPagerFragment = new DetailViewPagerFragment();
		Bundle args = new Bundle();
		args.putInt(POSITION_KEY, currentPosition);
		detailViewPagerFragment.setArguments(args);
		return detailViewPagerFragment;
	}
	
	public static BaseFragment newInstance(int currentPosition, boolean isBookmark)
	{
		DetailViewPagerFragment detailViewPagerFragment = new DetailViewPagerFragment();
		Bundle args = new Bundle();
		args.putInt(POSITION_KEY, currentPosition);
		args.putBoolean(BOOKMARK_KEY, isBookmark);
		detailViewPagerFragment.setArguments(args);
		return detailViewPagerFragment;
	}

	@Override
	protected int onCreateViewWithId()
	{
		return R.layout.fragment_detail_view_pager;
	}
	
	/**
	 * Runs on every resume, so the list and adapter are rebuilt and the pager is set to the
	 * argument position each time. The pager is looked up through the activity, so it must already
	 * be in the activity's view hierarchy.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		setHasOptionsMenu(true);
        if(getArguments() != null)
        {
        	position = getArguments().getInt(POSITION_KEY);
        	isBookmark = getArguments().getBoolean(BOOKMARK_KEY);
        }
		items = ((Futurezone) getActivity()).getCurrentItems();

		SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), isBookmark);
		mViewPager = (ViewPager) getActivity().findViewById(R.id.detailpager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setPageTransformer(true, new DepthPageTransformer());
		mViewPager.setCurrentItem(position);		
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
        // A failed cast is rethrown with a message naming the activity, so a host without
        // OnShareItem fails at attach time rather than on the first share.
        try
        {
        	onShareItemListener = (OnShareItem) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnShareItemListener");
        }
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		onShareItemListener = null;
	}
	
	/**
	 * Reads the outer items field on every call, so getCount and getItem follow whichever list the
	 * last onResume loaded.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter
	{
		private boolean isBookmark = false;
		
		public SectionsPagerAdapter(FragmentManager fm, boolean bookmark)
		{
			super(fm);
			isBookmark = bookmark;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Bookmark pages are built from the item's link alone, while regular pages get the
			// index plus the whole list.
			if(isBookmark)
			{
				return BookmarkDetailFragment.newInstance(items.get(position).getLink());
			}
			else
			{
				return DetailFragment.newInstance(position, items);
			}
		}

		@Override
		public int getCount()
		{
			return items.size();
		}		
	}
	
	public class DepthPageTransformer implements ViewPager.PageTransformer
	{
	    private static final float MIN_SCALE = 0.75f;

	    public void transformPage(View view, float position)
	    {
	        int pageWidth = view.getWidth();

	        if (position < -1)
	        { // [-Infinity,-1)
	            // This page is way off-screen to the left.
	            view.setAlpha(0);
	        }
	        else if (position <= 0)
	        { // [-1,0]
	            // Use the default slide transition when moving to the left page
	            view.setAlpha(1);
	            // Resetting translation and scale is needed because a view last drawn in (0,1]
	            // keeps those values until they are set again.
	            view.setTranslationX(0);
	            view.setScaleX(1);
	            view.setScaleY(1);
	        }
	        else if (position <= 1)
	        { // (0,1]
	            // Fade the page out.
	            view.setAlpha(1 - position);

	            // Counteract the default slide transition
	            view.setTranslationX(pageWidth * -position);

	            // Scale the page down (between MIN_SCALE and 1)
	            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
	            // For position 0.5 the page gets alpha 0.5, shifts left by half its width and
	            // scales to 0.75 + 0.25 * 0.5 = 0.875; at 1 it reaches MIN_SCALE with alpha 0.
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);
	        }
	        else
	        { // (1,+Infinity]
	            // This page is way off-screen to the right.
	            view.setAlpha(0);
	        }
	    }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.futurezone_share_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;
		switch(item.getItemId())
		{
			case R.id.action_share:
				doShare();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	private void doShare()
	{
		// Relies on the pager index matching items, so the list must still be the one the adapter
		// was built from. The text is title, short description and URL on separate lines; the
		// enclosure URL and a file name of the app name plus .png go to makeSharedFile for the
		// attachment.
		int currentPage = mViewPager.getCurrentItem();
		String url = items.get(currentPage).getUrl();
		String text = items.get(currentPage).getTitle()+"\n"+items.get(currentPage).getShortDescription()+"\n" + items.get(currentPage).getUrl();
		File file = ui.makeSharedFile(items.get(currentPage).getEnclosure().getUrl(),getResources().getString(R.string.app_name) + ".png");
		onShareItemListener.share(text, file, url);
	}
}
