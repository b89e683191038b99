/*
 * Shows a DFP interstitial ad for a news category, at most once every five minutes per category.
 * One shared instance maps each category title from string resources to a CategoryAdModel. That
 * model holds the ad unit id and the time the last ad was allowed, saved in default shared
 * preferences so the gap survives restarts. showAdForCategory checks the gap.
 * requestNewInterstitial then sets up the ad and a one-second timer that starts loading it on the
 * UI thread a few seconds later. When the ad loads it is shown and the timer stops.
 */
package com.zallanex.fuzo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.zallanex.fuzo.R;
import com.zallanex.fuzo.core.AppUtils;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class InterstitialAdMobDon
{

	public static final String TAG = InterstitialAdMobDon.class
			.getSimpleName();

	private Context context;
	private static InterstitialAdMobDon instance = null;

	private InterstitialAd interstitialAd;
	private Timer secondsTimer;
	private TimerTask secondsTimerTask;
	/**
	 * Set on the caller's thread and incremented on the Timer's thread, hence volatile.
	 */
	private volatile int secondsCounter;
	/**
	 * Keys are category titles read from resources; a title missing from the map gets no ad.
	 */
	private HashMap<String, CategoryAdModel> CategoryAdTimeMap;

	private class CategoryAdModel {
		/**
		 * Prefix of the category's prefs key; the full key appends the ad id.
		 */
		final public String PREFS_PREFIX_CATEGORYADMODEL = CategoryAdModel.class
				.getSimpleName();

		String adID;
		DateTime dateTime;
		SharedPreferences prefs;

		private CategoryAdModel(String adID, DateTime dateTime) {
			this.adID = adID;
			this.dateTime = dateTime;

			prefs = PreferenceManager.getDefaultSharedPreferences(context);

		}

		public String getAdID() {
			return adID;
		}

		public void setAdID(String adID) {
			this.adID = adID;
		}

		public DateTime getDateTime() {
			Gson gson = new Gson();
			String json = prefs.getString(PREFS_PREFIX_CATEGORYADMODEL + adID,
					"");
			DateTime time = gson.fromJson(json, DateTime.class);
			// The stored time counts until this run sets its own.
			if (dateTime == null) {
				dateTime = time;
			}
			return dateTime;
		}

		public void setDateTime(DateTime dateTime) {
			this.dateTime = dateTime;
			// Persisted as Gson JSON under the prefix plus the ad id; apply writes it in the
			// background.
			SharedPreferences.Editor editor = prefs.edit();
			Gson gson = new Gson();
			String json = gson.toJson(getDateTime());
			editor.putString(PREFS_PREFIX_CATEGORYADMODEL + adID, json);
			editor.apply();

		}
	}

	protected InterstitialAdMobDon(Context context) {
		this.context = context;
		initialize();
	}

	// Returns the same object each time
	public static InterstitialAdMobDon getInstance(Context context) {
		// The first caller's Context is kept for the life of the instance; contexts passed later
		// are ignored.
		if (instance == null) {
			instance = new InterstitialAdMobDon(context);
		}
		return instance;
	}

	public void initialize() {

		// Rebuilt on each call, so stored times are loaded again from preferences on the next
		// check.
		CategoryAdTimeMap = new HashMap<String, CategoryAdModel>();

		CategoryAdTimeMap.put(context.getResources().getString(R.string.app_name), new CategoryAdModel(
				context.getResources().getString(R.string.interstitial_frontpage),
				null));
		CategoryAdTimeMap.put(context.getResources().getString(R.string.category_netzpolitik), new CategoryAdModel(
				context.getResources().getString(R.string.interstitial_netpolitics),
				null));
		CategoryAdTimeMap.put(context.getResources().getString(R.string.category_b2b), new CategoryAdModel(
				context.getResources().getString(R.string.interstitial_b2b),
				null));
		CategoryAdTimeMap.put(context.getResources().getString(R.string.category_produkte), new CategoryAdModel(
				context.getResources().getString(R.string.interstitial_products),
				null));
		CategoryAdTimeMap.put(context.getResources().getString(R.string.category_digital_life), new CategoryAdModel(
				context.getResources().getString(R.string.interstitial_digital),
				null));
		CategoryAdTimeMap.put(context.getResources().getString(R.string.category_science), new CategoryAdModel(
				context.getResources().getString(R.string.interstitial_science),
				null));
		CategoryAdTimeMap.put(context.getResources().getString(R.string.category_meinung), new CategoryAdModel(
				context.getResources().getString(R.string.interstitial_opinion),
				null));
		CategoryAdTimeMap.put(context.getResources().getString(R.string.category_apps), new CategoryAdModel(
				context.getResources().getString(R.string.interstitial_apps),
				null));
		CategoryAdTimeMap.put(context.getResources().getString(R.string.category_games), new CategoryAdModel(
				context.getResources().getString(R.string.interstitial_games),
				null));
		CategoryAdTimeMap.put(context.getResources().getString(R.string.category_community), new CategoryAdModel(
				context.getResources().getString(R.string.interstitial_community),
				null));
		CategoryAdTimeMap.put(context.getResources().getString(R.string.category_start_ups), new CategoryAdModel(
				context.getResources().getString(R.string.interstitial_startups),
				null));

	}

	public void showAdForCategory(String category) {
		// Reset so that a timer task still counting from an earlier request counts to 5 again for
		// this one.
		secondsCounter = 0;
		CategoryAdModel c = CategoryAdTimeMap.get(category);

		// A fresh ad object is made even when the gap check then fails.
		interstitialAd = new InterstitialAd(context);
		if (adPossibleForCategory(c)) {

			requestNewInterstitial(c);
		}
	}

	// Checks if an Ad is allowed, keeps 5 minutes between single Ads per
	// category.
	public boolean adPossibleForCategory(CategoryAdModel c) {
		boolean isPossible = false;
		if (c == null) {
			isPossible = false;
		} else {
			if (c.getDateTime() == null) {
				DateTime now = DateTime.now(TimeZone.getDefault());
				// The first check for a category with no stored time allows the ad and starts its
				// five-minute gap.
				c.setDateTime(now);
				isPossible = true;
			} else {
				// For example, allowed at 10:00: a request at 10:04 fails because 10:05 is not
				// before 10:04, while one at 10:06 passes and moves the stored time to 10:06.
				if (c.getDateTime()
						.plus(0, 0, 0, 0,
								5, 0, 0,
								DateTime.DayOverflow.Spillover)
						.lt(DateTime.now(TimeZone.getDefault()))) {
					c.setDateTime(DateTime.now(TimeZone.getDefault()));
					isPossible = true;
				}
				else
				{
					
					isPossible = false;
				}
			}
		}
		return isPossible;
	}

	public void requestNewInterstitial(CategoryAdModel c) {

		// The ad unit path is "/" + DFP network id + "/" + the category's ad id.
		interstitialAd.setAdUnitId("/"
				+ context.getResources().getString(R.string.dfp_ad_id) + "/"
				+ c.getAdID());

		final AdRequest adRequest = AppUtils.getAdRequest();
		// Captured so onAdLoaded shows this ad even if a later call has replaced the
		// interstitialAd field.
		final InterstitialAd ad = interstitialAd;

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();

			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				// Logs the id of whichever ad the field holds at that moment.
				Log.i(TAG, "Failed to load: " + interstitialAd.getAdUnitId()
						+ " - error code: " + errorCode);
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (ad.isLoaded()) {
					ad.show();
				}
				// A cancelled Timer cannot take new tasks, so timer and task are both dropped and
				// the next request builds new ones.
				secondsTimer.cancel();
				secondsTimer = null;
				secondsTimerTask.cancel();
				secondsTimerTask = null;
			}
		});

		if (secondsTimer == null) {
			secondsTimer = new Timer();
		}
		// While a task is still ticking, no new one is added. The running task picks up the reset
		// counter and the current interstitialAd field.
		if (secondsTimerTask == null) {

			// counts seconds and starts loading the ad after 5 seconds
			secondsTimerTask = new TimerTask() {
				@Override
				public void run() {
					secondsCounter++;
					// The first run at delay 0 makes the count 1, so 5 comes on the fifth run,
					// about 4 s after scheduling; later counts do nothing.
					if (secondsCounter == 5) {
						// loadAd is passed to the UI thread because the timer runs on its own
						// thread.
						AppUtils.getActivity().runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										if (interstitialAd.getAdUnitId() != null) {

											interstitialAd.loadAd(adRequest);
											Log.i(TAG,
													"Trying to load id: "
															+ interstitialAd
																	.getAdUnitId());
										}

									}
								});
					}
				}
			};

			secondsTimer.schedule(secondsTimerTask, 0, 1000);
		}

	}
}
