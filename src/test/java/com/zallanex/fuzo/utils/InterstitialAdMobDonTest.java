/*
 * Robolectric test of how often InterstitialAdMobDon requests an interstitial for each category,
 * read back through a reflection helper.
 */
package com.zallanex.fuzo.utils;

import static org.junit.Assert.*;
import static standin.StartApp.*;

import com.google.android.gms.ads.InterstitialAd;
import com.zallanex.fuzo.Futurezone;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdMobDonTest {

    /** The unit of the interstitial last asked for; null when none was requested. */
    public static String unit(InterstitialAdMobDon ads) throws Exception {
        // Reads the private interstitialAd field by reflection, so renaming that field breaks this
        // helper; if the field is null, getAdUnitId throws.
        Field ad = InterstitialAdMobDon.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        return ((InterstitialAd) ad.get(ads)).getAdUnitId();
    }

    @Test
    public void onceInFiveMinutesPerCategoryThenLoadedAfterADelay() throws Exception {
        Futurezone main = launch();
        InterstitialAdMobDon ads = new InterstitialAdMobDon(main);
        ads.showAdForCategory("B2B");
        assertEquals("/1000001/fuzo_interstitial_b2b", unit(ads));
        ads.showAdForCategory("B2B");
        // A second request for the same category straight away gets no unit.
        assertNull(unit(ads));
        InterstitialAdMobDon restarted = new InterstitialAdMobDon(main);
        restarted.showAdForCategory("B2B");
        // A new object for the same activity still refuses B2B, so the limit is kept outside the
        // instance.
        assertNull("after a restart too", unit(restarted));
        ads.showAdForCategory("Featured");
        assertNull("a category without a unit", unit(ads));
        ads.showAdForCategory("Games");
        assertEquals("/1000001/fuzo_interstitial_games", unit(ads));

        // The load is logged some time after the request, so the test waits; the first line logged
        // under the tag names the games unit.
        await(() -> !ShadowLog.getLogsForTag(InterstitialAdMobDon.TAG).isEmpty());
        assertEquals("Trying to load id: /1000001/fuzo_interstitial_games", ShadowLog.getLogsForTag(InterstitialAdMobDon.TAG).get(0).msg);
    }
}
