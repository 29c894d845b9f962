package com.dg.dorrelio.dragons;

import static org.junit.Assert.assertEquals;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Globals;

import org.junit.Test;

import java.util.Arrays;

/** On its own, as AdMob answers only the first ad load of a process here. */
public class BackfillTest extends AppTestBase {
    @Test
    public void withNoAdAnywhereTheInterstitialIsUnavailableAndTheGameIsTold() {
        // A saved sequence that enables no network: only the backfill is set up, and AdMob has no fill.
        preferences(Globals.PREFERENCES_FILENAME).edit().putString("sequence", "{\"enabled\": {}, \"ads\": {}}").commit();
        dragons activity = start().get();
        settleAdLoads();
        assertEquals(Arrays.asList(": default"), logged("Kanji", "onInterstitialUnavailable"));
        assertEquals(Arrays.asList("admob_backfill, network connected: true"), logged("Kanji", "onInterstitialFailedToFill: "));

        jniBridge.loadSuccessVideo();
        jniBridge.showAdInterstitial();
        ProviderManager.getInstance().showRewardedAd(activity, "default");
        idle();
        assertEquals(Arrays.asList("12", "5", "6"), adsorbEvents());
    }
}
