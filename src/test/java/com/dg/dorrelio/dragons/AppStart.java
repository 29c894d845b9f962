package com.dg.dorrelio.dragons;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, its host here (see README): creates dragons as Android would,
 * runs the main looper until the sequence and the ad loads have settled, prints logcat, then pauses,
 * stops and destroys the activity. Not a test: surefire runs it only when asked with -Dtest=AppStart.
 */
public class AppStart extends AppTestBase {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ActivityController<dragons> controller = start();
        // AdMob reports its failure to load once a minute has passed.
        settleAdLoads();
        controller.pause().stop().destroy();
    }
}
