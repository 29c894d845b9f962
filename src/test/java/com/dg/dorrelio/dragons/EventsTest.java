/*
 * Checks that game events reach Flurry only when the sequence has a reporting network: the served
 * ADSORB_SEQUENCE gets one, while the fallback used without a server sends nothing.
 */
package com.dg.dorrelio.dragons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrelio.admanager.utils.Globals;

import org.junit.Test;

import java.util.Arrays;

public class EventsTest extends AppTestBase {
    static final String FLURRY = "Ads.FlurryReportingProvider";

    @Test
    public void gameEventsReachFlurryThroughTheSequencesReportingNetwork() throws Exception {
        serveSequence(AdsTest.ADSORB_SEQUENCE);
        start();
        settleSequence();
        jniBridge.reportEventNoParam("level_up");
        // Only the event name and Flurry's status show in the log, not the parameter.
        jniBridge.reportEvent1Param("coins", "amount", "5");
        assertEquals(Arrays.asList("level_up: kFlurryEventRecorded", "coins: kFlurryEventRecorded"), logged(FLURRY, "logEvent "));
    }

    @Test
    public void withoutAReportingNetworkNothingIsSent() {
        start();
        settleSequence();
        jniBridge.reportEventNoParam("level_up");
        assertTrue(logged(FLURRY, "logEvent ").isEmpty());
    }
}
