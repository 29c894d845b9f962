package com.dg.dorrelio.dragons;

import static org.junit.Assert.assertEquals;

import com.adcolony.sdk.AdColony;
import com.chartboost.sdk.Chartboost;
import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.Test;

import java.util.Arrays;

/** On its own, as AdMob answers only the first ad load of a process here. */
public class BackfillTest extends AppTestBase {
    @Test
    public void withNoAdAnywhereTheInterstitialIsUnavailableAndTheGameIsTold() {
        // The networks have no ad to give, and AdMob has no fill for the backfill either.
        AdColony.setFill(false);
        Chartboost.setFill(false);
        dragons activity = start().get();
        settleAdLoads();
        String connected = ", network connected: true";
        assertEquals(Arrays.asList("adcolony" + connected, "chartboost" + connected, "admob_backfill" + connected),
                logged("Kanji", "onInterstitialFailedToFill: "));
        assertEquals(3, logged("Kanji", "onInterstitialUnavailable: default").size());

        int before = adsorbEvents().size();
        jniBridge.loadSuccessVideo();
        jniBridge.showAdInterstitial();
        ProviderManager.getInstance().showRewardedAd(activity, "default");
        idle();
        assertEquals(Arrays.asList("12", "5", "6"), AdsTest.adsorbEventsAfter(before));
    }
}
