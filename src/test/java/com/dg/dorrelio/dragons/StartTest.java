/*
 * Checks the activity's start and lifecycle through the bridge: sharing builds a chooser around a
 * send intent whose text is the two arguments joined by a newline, and each lifecycle step reaches
 * the Chartboost provider in order.
 */
package com.dg.dorrelio.dragons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class StartTest extends AppTestBase {
    @Test
    public void startsAndSharesThroughTheBridge() {
        dragons activity = start().get();
        jniBridge.shareStory("t", "u");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("t\nu", send.getStringExtra(Intent.EXTRA_TEXT));
        // This machine has a network address.
        assertEquals(Integer.valueOf(1), jniBridge.networkIsInternetReachable());
    }

    @Test
    public void lifecycleAndBackReachTheAdManager() {
        ActivityController<dragons> controller = start();
        idle();
        // requestStoreProductInfo serves as a probe: it answers 1 while the store holds its
        // billing helper and 0 once the activity is destroyed.
        assertEquals(Integer.valueOf(1), jniBridge.requestStoreProductInfo("0"));
        controller.get().onBackPressed();
        // Back finishes the activity, and the controller then pauses, stops and destroys it.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The store let go of its billing helper.
        assertEquals(Integer.valueOf(0), jniBridge.requestStoreProductInfo("0"));
        assertEquals(Arrays.asList("Start", "Resume", "Pause", "Stop", "Destroy"), logged("Ads.ChartboostCoreProvider", "onActivity"));
    }
}
