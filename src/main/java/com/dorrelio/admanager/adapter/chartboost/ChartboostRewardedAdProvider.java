/*
 * Handles Chartboost rewarded videos at the "Default" location when the config enables them. It
 * turns the SDK events forwarded by ChartboostCoreProvider's delegate into RewardedAdProvider
 * callbacks. initialize starts caching a video, and showRewardedAd shows it on the UI thread if
 * one is cached. Completing a video reports the reward as granted.
 */
package com.dorrelio.admanager.adapter.chartboost;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Model.CBError;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

public class ChartboostRewardedAdProvider extends RewardedAdProvider {

    /**
     * True only after rewarded_enabled reads true. While it is false, every show attempt reports a
     * failure.
     */
    private boolean m_enabled;
    private Activity m_activity;

    @Override
    public void initialize(Activity activity, JSONObject config) {
        // A flag that is present but false leaves the provider disabled with no log. A missing
        // flag logs "not initialized".
        if (config.has("rewarded_enabled")) {
            try {
                if (config.getBoolean("rewarded_enabled")) {
                    m_enabled = true;
                    m_activity = activity;
                    // The caching result comes back later through didCacheRewardedVideo or
                    // didFailToLoadRewardedVideo.
                    Chartboost.cacheRewardedVideo("Default");
                    onRewardedAdInitialized();
                }
            } catch (Throwable e) {
                logError("error initializing: " + e.toString(), e);
            }
        } else {
            logDebug("not initialized");
        }
    }

    @Override
    public void showRewardedAd(Activity activity) {
        // A null activity is ignored, with no failure callback. The activity passed in is used for
        // this call only and is not stored.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (m_enabled && Chartboost.hasRewardedVideo("Default")) {
                            logDebug("show ad now");
                            // Consumed and then show-request are reported, in that order, before
                            // the SDK is asked to show the video.
                            onRewardedAdConsumed();
                            onRewardedAdShowRequest();
                            Chartboost.showRewardedVideo("Default");
                        } else {
                            logDebug("no ad available");
                            onRewardedAdFailedToShow();
                        }
                    } catch (Throwable e) {
                        logError("error in showRewardedAd: " + e.toString(), e);
                        onRewardedAdFailedToShow();
                    }
                }
            });
        }
    }

    // --------------------------------------
    // Notifications from delegate
    // --------------------------------------

    public void didCacheRewardedVideo(String location) {
        logDebug("didCacheRewardedVideo: " + location);
        onRewardedAdLoaded();
    }

    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
        logDebug("didFailToLoadRewardedVideo: " + location + ", error: " + error.toString());
        onRewardedAdFailedToLoad();
    }

    public void didDismissRewardedVideo(String location) {
        logDebug("didDismissRewardedVideo: " + location);
        onRewardedAdClosed();
    }

    public void didCloseRewardedVideo(String location) {
        logDebug("didCloseRewardedVideo: " + location);
    }

    public void didClickRewardedVideo(String location) {
        logDebug("didClickRewardedVideo: " + location);
        onRewardedAdTapped();
    }

    public void didCompleteRewardedVideo(String location, int reward) {
        // The reward amount from the SDK is only logged, and onRewardGranted receives no amount.
        logDebug("didCompleteRewardedVideo: " + location + ", reward: " + reward);
        onRewardGranted();
    }

    public void didDisplayRewardedVideo(String location) {
        logDebug("didDisplayRewardedVideo: " + location);
    }

    public void willDisplayVideo(String location) {
        // The opened notice comes from this event. didDisplayRewardedVideo only logs.
        logDebug("willDisplayVideo: " + location);
        onRewardedAdOpened();
    }

    // --------------------------------------
    // Interface methods
    // --------------------------------------

    @Override
    public String getId() {
        return "chartboost";
    }
}
