/*
 * Hosts a swipeable pager of eleven news feeds: a main page at position 0 followed by ten
 * categories, each with its own action bar title and colour. The start page comes from the
 * fragment arguments. onResume rebuilds the pager adapter, jumps to that page and asks pages that
 * were kept to update themselves. Each swipe goes through getCurrentTitleAndColor and
 * setActionBarTitleAndColor, which write the title and colour into shared static state, then
 * updates the drawer highlighting and passes the title to the ad helper. Positions in
 * getCurrentTitleAndColor and SectionsPagerAdapter.getItem must stay in step, and PAGE_CNT must
 * match the number of pages they handle.
 */
package com.zallanex.fuzo.fragments;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;

import com.zallanex.fuzo.Futurezone;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.adapters.DrawerExpandableItem;
import com.zallanex.fuzo.core.BaseFragment;
import com.zallanex.fuzo.utils.InterstitialAdMobDon;
import com.zallanex.fuzo.utils.OnUpdateData;

public class CategoriesFragment extends BaseFragment {

	private static final String TAG = CategoriesFragment.class.getSimpleName();
	
	/**
	 * Must equal the number of pages handled by getItem and getCurrentTitleAndColor, positions 0
	 * to 10.
	 */
	private static final int PAGE_CNT = 11;
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory. If this
	 * becomes too memory intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;

	/**
	 * onPageSelected updates this, so a later resume reopens the last viewed page rather than the
	 * page given in the arguments.
	 */
	private int currentCategoriePosition = 0;

	private static final String POSITION_KEY = "position_key";

	/**
	 * The start page goes into the arguments so it survives the system recreating the fragment.
	 */
	public static BaseFragment newInstance(int currentCategoriePosition) {
		CategoriesFragment cf = new CategoriesFragment();
		
		  Bundle args = new Bundle();
		  args.putInt(POSITION_KEY, currentCategoriePosition);
		  cf.setArguments(args);
		  
		return cf;
	}
	
	@Override
	protected int onCreateViewWithId() {
		return R.layout.fragment_categories;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the default title early; onResume replaces it with the title of the selected page.
		setActionBarTitleAndColor(R.string.app_name, R.color.default_fz_color);
		
		if(getArguments() != null){
			// Without arguments the pager starts on page 0.
			currentCategoriePosition = getArguments().getInt(POSITION_KEY);
		}
		
		//reset must be set true after login 
		WebLoginFragment.loadNewsAfterLogin = false;
	};

	@SuppressLint("ResourceAsColor")
	@Override
	public void onResume(){
		super.onResume();
	
        // A new adapter is created on every resume. FragmentPagerAdapter finds pages already held
        // by the child fragment manager and reuses them instead of calling getItem, so their
        // content would otherwise stay as it was.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		// The pager is looked up in the activity's view hierarchy, so this fragment's layout must
		// already be attached when onResume runs.
		mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		int[] tC = getCurrentTitleAndColor(currentCategoriePosition);
		// Set explicitly because the page-change listener is attached only after setCurrentItem,
		// so jumping to the start page does not trigger it.
		setActionBarTitleAndColor(tC[0], tC[1]);
		
		mViewPager.setCurrentItem(currentCategoriePosition);

		// Pages kept from before this fragment left the screen reload, so they show what changed
		// meanwhile (bookmarks, login).
		for (Fragment page : getChildFragmentManager().getFragments()) {
			if (page instanceof OnUpdateData) {
				((OnUpdateData) page).updateData();
			}
		}
		
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
		    @Override
			public
		    void onPageSelected(int position) {
			
		    int[] tC = getCurrentTitleAndColor(position);
			setActionBarTitleAndColor(tC[0], tC[1]);	
			
			// Stored so the next onResume returns to this page.
			currentCategoriePosition = position;
			
			Log.d(TAG, "Current category: "+getActivity().getResources().getString(tC[0]));
			//use to set menu highlighting active
			if (getActivity().getResources().getString(tC[0]).equals("Futurezone")) {
				Futurezone.instance.setMenuIconActive(DrawerExpandableItem.DrawerItemType.NEWS);
			} else {
				Futurezone.instance.setMenuIconActive(DrawerExpandableItem.DrawerItemType.CATEGORIES);
				// Page 0 is the main feed, so category indices are one lower than page positions:
				// page 3 stores 2.
				Futurezone.instance.currentSelecteCategoryPosition = (position-1);
			}

			// check categories for displaying admob
			InterstitialAdMobDon.getInstance(getActivity()).showAdForCategory(
					getActivity().getResources().getString(tC[0]));
		    }
		});
	}

	/**
	 * Maps a pager position to {title string resource, colour resource}. Any position outside 0 to
	 * 10 keeps the defaults, the same pair as position 0.
	 */
	private int[] getCurrentTitleAndColor(int position) {
	
		int title = R.string.app_name;
		int color = R.color.default_fz_color;	
		
		switch(position)
		{
			case 0:
				title = R.string.app_name;
				color = R.color.default_fz_color;
			break;
			case 1:
				title = R.string.category_netzpolitik;
				color = R.color.netzpolitik_color;
			break;
			case 2:
				title = R.string.category_b2b;
				color = R.color.b2b_color;
			break;
			case 3:
				title = R.string.category_produkte;
				color = R.color.produkte_color;
			break;
			case 4:
				title = R.string.category_digital_life;
				color = R.color.digital_life_color;
			break;
			case 5:
				title = R.string.category_science;
				color = R.color.science_color;
			break;
			case 6:
				title = R.string.category_meinung;
				color = R.color.meinung_color;
			break;
			case 7:
				title = R.string.category_games;
				color = R.color.games_color;
			break;
			case 8:
				title = R.string.category_apps;
				color = R.color.app_color;
			break;
			case 9:
				title = R.string.category_community;
				color = R.color.community_color;
			break;
			case 10:
				title = R.string.category_start_ups;
				color = R.color.start_ups_color;
			break;
		}
			
		return new int[]{title, color};
	}
	
	private void setActionBarTitleAndColor(int title, int color)
	{
		// Html.fromHtml allows the title string resource to contain markup.
		getActivity().getActionBar().setTitle(
				Html.fromHtml(getActivity().getResources().getString(title)));
		getActivity().getActionBar().setBackgroundDrawable(
				new ColorDrawable(getActivity().getResources().getColor(color)));
		
		
		
		// The resolved title text and the colour resource id are kept in shared static fields for
		// other screens to read back.
		Futurezone.currentTitle = getActivity().getResources().getString(title);
		Futurezone.currentColor = color;
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			RssFragment rssFragment;
			
			// getItem is called to instantiate the fragment for the given page.
			switch(position){
			// Page 0 is the only page given two feeds.
			case 0:
				
				rssFragment =  RssFragment.newInstance(
						getResources().getString(
								R.string.app_name),
								"https://futurezone.at/desktop-ticker/xml/rssd",
								"https://futurezone.at/featured/xml/rssd");
				break;
			case 1:
				rssFragment = RssFragment.newInstance("Netzpolitik",
						"https://futurezone.at/netzpolitik/xml/rssd");
				
				break;
			case 2:
				rssFragment = RssFragment.newInstance("B2B",
						"https://futurezone.at/b2b/xml/rssd");
				
				break;
			case 3:
				rssFragment =  RssFragment.newInstance("Produkte",
						"https://futurezone.at/produkte/xml/rssd");
				
				break;
			case 4:
				rssFragment =  RssFragment.newInstance("Digital-Life",
						"https://futurezone.at/digital-life/xml/rssd");
				
				break;
			case 5:
				rssFragment = RssFragment.newInstance("Science",
						"https://futurezone.at/science/xml/rssd");
				
				break;
			case 6:
				rssFragment =  RssFragment.newInstance("Meinung",
						"https://futurezone.at/meinung/xml/rssd");
				
				break;
			case 7:
				rssFragment = RssFragment.newInstance("Games",
						"https://futurezone.at/games/xml/rssd");
				
				break;
			case 8:
				rssFragment =  RssFragment.newInstance("Apps",
						"https://futurezone.at/apps/xml/rssd");
				
				break;
			case 9:
				rssFragment =  RssFragment.newInstance("Community",
						"https://futurezone.at/myfuzo/xml/rssd");
				
				break;
			case 10:
				rssFragment =  RssFragment.newInstance("Start-ups",
						"https://futurezone.at/thema/start-ups/xml/rssd");
				
				break;
			// Reached only for positions 11 and up, which the pager does not request while
			// getCount returns PAGE_CNT.
			default:
				rssFragment = RssFragment.newInstance("Featured",
						"https://futurezone.at//xml/rssd");
			}
			return rssFragment;
		}

		@Override
		public int getCount() {
			return PAGE_CNT;
		}

	}

}
