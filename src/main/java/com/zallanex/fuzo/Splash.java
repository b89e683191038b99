/*
 * Shows the splash layout while an interstitial ad loads, then hands over to the main Futurezone
 * screen. onCreate builds the ad unit id from two string resources, starts the load and registers
 * a listener. A loaded ad is shown at once, and both closing it and a load failure call
 * startFuzoApp, which opens Futurezone and finishes this activity. onStart makes the splash view
 * visible each time the activity starts.
 */
package com.zallanex.fuzo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.zallanex.fuzo.core.AppUtils;
import com.veldatro.android.lib.utils.UiQuery;

public class Splash extends Activity {

    InterstitialAd interstitialAd;
    private Activity thisRef;


    UiQuery ui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        thisRef = this;
        ui = new UiQuery(this);


        interstitialAd = new InterstitialAd(this);
        // The unit id takes the form "/" + network id + "/" + unit name, both read from string
        // resources.
        interstitialAd.setAdUnitId("/" + getResources().getString(R.string.dfp_ad_id) + "/" + getResources().getString(R.string.interstitial_frontpage));
        requestNewInterstitial();

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad is shown as soon as it loads, and the app only moves on from onAdClosed
                // once the user dismisses it.
                interstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                startFuzoApp();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Logs the unit id with the error code, then continues to the main screen without
                // an ad.
                Log.i("SPLASH", "SPLASH: Failed to load: " + interstitialAd.getAdUnitId() + " - errorCode: " + errorCode);
                startFuzoApp();
            }
        });


    }

    private void requestNewInterstitial() {
        interstitialAd.loadAd(AppUtils.getAdRequest());
    }


    @Override
    protected void onStart() {
        super.onStart();
        ui.id(R.id.splash_screen).visible();
    }


    /**
     * Called from both ad callbacks, so every ad outcome ends here; back from the main screen
     * then leaves the app.
     */
    private void startFuzoApp(){
        Intent intent = new Intent(thisRef, Futurezone.class);
        startActivity(intent);
        finish();
    }

}
