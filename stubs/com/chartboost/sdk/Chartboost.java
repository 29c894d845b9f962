/*
 * Stand-in for the Chartboost SDK, which is not served: once started, a cache request for a
 * location fills, unless the delegate refuses it or a test's setFill(false) says the network has no
 * ad; a shown ad opens, reports its reward if it is a rewarded video, and closes, and the next ad
 * is cached. Callbacks come on the main thread. It makes no network call and shows nothing.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    private static final String TAG = "Chartboost";
    private static boolean s_started;
    private static boolean s_fill = true;
    private static ChartboostDelegate s_delegate;
    private static final Set<String> s_interstitials = new HashSet<String>();
    private static final Set<String> s_rewardedVideos = new HashSet<String>();

    public static void restrictDataCollection(Context context, boolean restrict) {
        Log.i(TAG, "restrictDataCollection " + restrict);
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.i(TAG, "startWithAppId " + appId);
        s_started = true;
        s_interstitials.clear();
        s_rewardedVideos.clear();
    }

    public static void setFill(boolean fill) {
        s_fill = fill;
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        s_delegate = delegate;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /** No ad stays on screen here, so Back is never taken. */
    public static boolean onBackPressed() {
        return false;
    }

    public static void cacheInterstitial(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                if (s_fill && s_started && s_delegate.shouldRequestInterstitial(location)) {
                    s_interstitials.add(location);
                    s_delegate.didCacheInterstitial(location);
                } else {
                    s_delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return s_interstitials.contains(location);
    }

    public static void showInterstitial(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                if (s_interstitials.remove(location) && s_delegate.shouldDisplayInterstitial(location)) {
                    s_delegate.willDisplayInterstitial(location);
                    s_delegate.didDisplayInterstitial(location);
                    s_delegate.didDismissInterstitial(location);
                    s_delegate.didCloseInterstitial(location);
                    // Like the SDK, it caches the next ad by itself.
                    cacheInterstitial(location);
                }
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                if (s_fill && s_started) {
                    s_rewardedVideos.add(location);
                    s_delegate.didCacheRewardedVideo(location);
                } else {
                    s_delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return s_rewardedVideos.contains(location);
    }

    public static void showRewardedVideo(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                if (s_rewardedVideos.remove(location) && s_delegate.shouldDisplayRewardedVideo(location)) {
                    s_delegate.willDisplayVideo(location);
                    s_delegate.didDisplayRewardedVideo(location);
                    s_delegate.didCompleteRewardedVideo(location, 1);
                    s_delegate.didDismissRewardedVideo(location);
                    s_delegate.didCloseRewardedVideo(location);
                    cacheRewardedVideo(location);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
