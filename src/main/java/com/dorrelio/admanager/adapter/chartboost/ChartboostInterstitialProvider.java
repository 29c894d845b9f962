/*
 * Handles Chartboost interstitials at the "Default" location once the config enables them. It
 * turns the SDK events forwarded by ChartboostCoreProvider's delegate into InterstitialProvider
 * callbacks. initialize starts caching an ad, and showInterstitial shows it on the UI thread if
 * one is cached.
 */
package com.dorrelio.admanager.adapter.chartboost;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Model.CBError;
import com.dorrelio.admanager.provider.InterstitialProvider;

import org.json.JSONObject;

public class ChartboostInterstitialProvider extends InterstitialProvider {

    /**
     * Set only when interstitial_enabled reads true. While it is false, showInterstitial reports a
     * failure to show.
     */
    private boolean m_enabled;
    private Activity m_activity;

    @Override
    public void initialize(Activity activity, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());
        if (config.has("interstitial_enabled")) {
            try {
                // A flag that is present but false leaves the provider disabled with no log and no
                // callback. A missing flag logs "not initialized".
                if (config.getBoolean("interstitial_enabled")) {
                    m_enabled = true;
                    m_activity = activity;
                    // Caching starts before the initialized notice. Its outcome arrives later
                    // through didCacheInterstitial or didFailToLoadInterstitial.
                    Chartboost.cacheInterstitial("Default");
                    onInterstitialInitialized();
                }
            } catch (Throwable e) {
                logError("error initializing: " + e.toString(), e);
            }
        } else {
            logDebug("not initialized");
        }
    }

    @Override
    public void showInterstitial(Activity activity) {
        // A null activity is ignored, with no failure callback.
        if (activity != null) {
            m_activity = activity;
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (m_enabled && Chartboost.hasInterstitial("Default")) {
                            logDebug("show ad now");
                            // Consumed is reported before the SDK is asked to show the ad.
                            onInterstitialConsumed();
                            Chartboost.showInterstitial("Default");
                        } else {
                            logDebug("no ad available");
                            onInterstitialFailedToShow();
                        }
                    } catch (Throwable e) {
                        logError("error in showInterstitial: " + e.toString(), e);
                        onInterstitialFailedToShow();
                    }
                }
            });
        }
    }

    // --------------------------------------
    // Notifications from delegate
    // --------------------------------------

    public void didCacheInterstitial(String location) {
        logDebug("didCacheInterstitial: " + location);
        onInterstitialLoaded();
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        logDebug("didFailToLoadInterstitial: " + location + ", error: " + error.toString());
        onInterstitialFailedToLoad();
    }

    public void willDisplayInterstitial(String location) {
        logDebug("willDisplayInterstitial: " + location);
        onInterstitialOpened();
    }

    public void didDismissInterstitial(String location) {
        // Closing is reported from the dismiss event. didCloseInterstitial and
        // didDisplayInterstitial below only log.
        logDebug("didDismissInterstitial: " + location);
        onInterstitialClosed();
    }

    public void didCloseInterstitial(String location) {
        logDebug("didCloseInterstitial: " + location);
    }

    public void didClickInterstitial(String location) {
        logDebug("didClickInterstitial: " + location);
        onInterstitialTapped();
    }

    public void didDisplayInterstitial(String location) {
        logDebug("didDisplayInterstitial: " + location);
    }

    // --------------------------------------
    // Interface methods
    // --------------------------------------

    @Override
    public String getId() {
        return "chartboost";
    }
}
