/*
 * Checks ad mediation end to end: each test starts the activity, drives the game's bridge or
 * ProviderManager, runs the main looper, then reads the logcat lines and adsorb event codes that
 * reached the game. A test either serves ADSORB_SEQUENCE from a local HTTP server or starts none,
 * so the download fails and the saved or fallback sequence is used. restart() clears the
 * singletons and the log but keeps shared preferences, so log counts begin again while a saved
 * sequence survives.
 */
package com.dg.dorrelio.dragons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Globals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class AdsTest extends AppTestBase {
    /** In the server's format: weights for interstitials, and the rewarded networks in order. */
    static final String ADSORB_SEQUENCE = "{\"interstitialNetworks\": [{\"network\": \"adcolony\", \"weight\": 0},"
            + " {\"network\": \"chartboost\", \"weight\": 100}],"
            + " \"rewardedNetworks\": {\"success\": [], \"neutral\": [\"heyzap\", \"chartboost\", \"adcolony\"]}}";

    /** The codes that reached the game after the first count of them. */
    static List<String> adsorbEventsAfter(int count) {
        // adsorbEvents builds a new list on each call, so the sublist views that list; count must
        // not exceed its size or subList throws, and with 5 events and count 3 the last two come
        // back.
        List<String> events = adsorbEvents();
        return events.subList(count, events.size());
    }

    @Test
    public void interstitialFromTheBridge() {
        start();
        settleSequence();
        assertTrue(adsorbEvents().contains("7"));

        // Counted after the sequence settled, so that only the codes set off by this show are
        // compared.
        int before = adsorbEvents().size();
        jniBridge.showAdInterstitial();
        idle();
        // The fallback sequence lists admob and applovin first, which have no provider here.
        assertEquals(Arrays.asList("adcolony"), logged("Kanji", "onInterstitialOpened: "));
        // Closed, then ready again once the provider has fetched its next ad.
        assertEquals(Arrays.asList("1", "7"), adsorbEventsAfter(before));
        assertTrue(logged("Answers", "logCustom ").contains("interstitialServed {provider=default}"));
        // Crash reporting started once, on the sequence's initialization.
        assertEquals(Arrays.asList("Crashlytics"), logged("Fabric", "with "));
    }

    @Test
    public void rewardedVideoFromTheBridge() {
        start();
        settleSequence();
        int before = adsorbEvents().size();
        jniBridge.loadSuccessVideo();
        jniBridge.showSuccessVideo();
        idle();
        click(DialogInterface.BUTTON_NEUTRAL);
        // The exact order of the codes that the load, the show and the neutral click produced,
        // counted from before the load.
        assertEquals(Arrays.asList("11", "3", "2", "11"), adsorbEventsAfter(before));
        assertTrue(logged("Answers", "logCustom ").contains("rewardedAdServed {provider=default, rewardGranted=true}"));

        before = adsorbEvents().size();
        jniBridge.showSuccessVideo();
        idle();
        click(DialogInterface.BUTTON_NEGATIVE);
        jniBridge.showSuccessVideo();
        idle();
        // Cancelling does not run the looper as click() does, hence the explicit idle; declining
        // and cancelling both end in code 6.
        latestDialog().cancel();
        idle();
        assertEquals(Arrays.asList("6", "6"), adsorbEventsAfter(before));
    }

    @Test
    public void sequenceFromTheServerIsTransformedSavedAndSetsUpTheProviders() throws Exception {
        // Served before start, so the system property already points at the local server when the
        // app first downloads.
        List<String> paths = serveSequence(ADSORB_SEQUENCE);
        dragons activity = start().get();
        settleSequence();
        assertEquals(Arrays.asList("/com.dg.dorrelio.dragons/mediation"), paths);
        // The server's raw text is what gets saved, not the transformed sequence held in memory.
        assertEquals(ADSORB_SEQUENCE, preferences(Globals.PREFERENCES_FILENAME).getString("sequence", null));
        JSONObject ads = SequenceClient.getInstance().getJSONObject().getJSONObject("ads");
        assertEquals("[{\"adcolony\":0,\"chartboost\":100}]", ads.getJSONObject("interstitial").getString("default"));
        // The rewarded networks come out each with weight 100, in the order chartboost, adcolony,
        // heyzap, and a reporting section naming flurry is added although the server text has
        // none.
        assertEquals("[{\"chartboost\":100},{\"adcolony\":100},{\"heyzap\":100}]", ads.getJSONObject("rewarded").getString("default"));
        assertEquals("[{\"flurry\":100}]", ads.getJSONObject("reporting").getString("default"));
        assertEquals(Arrays.asList("Success"), logged("Kanji", "onMediationServer"));
        assertEquals(1, logged("AdColony", "configure").size());
        assertEquals(1, logged("Chartboost", "startWithAppId").size());

        // Reloading in the same process keeps the log, so the counts add up: a second request and
        // a second AdColony configure, yet still one Fabric start.
        SequenceClient.getInstance().reload(activity);
        settleSequence();
        assertEquals(2, paths.size());
        assertEquals(2, logged("AdColony", "configure").size());
        assertEquals(1, logged("Fabric", "with ").size());
    }

    @Test
    public void whenTheDownloadFailsTheSavedSequenceThenTheFallbackIsUsed() throws Exception {
        // With no server started the property holds NO_SERVER, so the download fails, and with
        // nothing saved yet the fallback sequence is used.
        start();
        settleSequence();
        assertEquals(Arrays.asList("Error: downloadRemoteJSON"), logged("Kanji", "onMediationServer"));
        assertEquals(new JSONObject(Globals.FALLBACK_SEQUENCE).toString(), SequenceClient.getInstance().getJSONObject().toString());
        assertEquals(1, logged("AdColony", "configure").size());

        // A served run saves the server's text; the next download fails.
        serveSequence(ADSORB_SEQUENCE);
        restart();
        settleSequence();
        // Stopped first because serveSequence replaces the server field, which would leave the
        // earlier server running.
        stopServer();
        serveSequence("<html>not json</html>");
        restart();
        settleSequence();
        assertEquals(Arrays.asList("Error: parseRemoteJSON"), logged("Kanji", "onMediationServer"));
        JSONObject ads = SequenceClient.getInstance().getJSONObject().getJSONObject("ads");
        assertEquals("[{\"adcolony\":0,\"chartboost\":100}]", ads.getJSONObject("interstitial").getString("default"));
        // The counts are back to one because restart() cleared the log.
        assertEquals(1, logged("AdColony", "configure").size());
        assertEquals(1, logged("Chartboost", "startWithAppId").size());
        assertTrue(adsorbEvents().containsAll(Arrays.asList("7", "11")));

        // A download that lacks a section fails in the same way, and the saved text stays.
        stopServer();
        serveSequence("{\"interstitialNetworks\": []}");
        restart();
        settleSequence();
        assertEquals(Arrays.asList("Error: parseRemoteJSON"), logged("Kanji", "onMediationServer"));
        assertEquals(ADSORB_SEQUENCE, preferences(Globals.PREFERENCES_FILENAME).getString("sequence", null));
        ads = SequenceClient.getInstance().getJSONObject().getJSONObject("ads");
        assertEquals("[{\"adcolony\":0,\"chartboost\":100}]", ads.getJSONObject("interstitial").getString("default"));
    }

    @Test
    public void mediationPicksByOrderAndWeight() throws Exception {
        serveSequence(ADSORB_SEQUENCE);
        dragons activity = start().get();
        settleSequence();
        // Five rounds, each asking for an interstitial and a rewarded ad in the default placement.
        for (int i = 0; i < 5; ++i) {
            ProviderManager.getInstance().showInterstitialAd(activity, "default");
            ProviderManager.getInstance().showRewardedAd(activity, "default");
            idle();
        }
        // adcolony holds ads too, but has weight 0 for interstitials and comes second for videos.
        assertEquals(5, logged("Kanji", "onInterstitialOpened: chartboost").size());
        assertEquals(5, logged("Kanji", "onRewardedAdOpened: chartboost").size());
        // With the two counts of five, this total of ten shows that no other network opened an ad.
        assertEquals(10, logged("Kanji", "onInterstitialOpened").size() + logged("Kanji", "onRewardedAdOpened").size());
    }
}
