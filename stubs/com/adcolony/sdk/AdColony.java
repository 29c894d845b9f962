/*
 * Stand-in for the AdColony SDK, which is not served: a request for a configured zone fills, any
 * other does not, nor any while a test's setFill(false) says the network has no ad; a shown ad
 * opens, reports its reward to the reward listener and closes. Callbacks come on the main thread.
 * It makes no network call and shows nothing.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
    private static final String TAG = "AdColony";
    private static Set<String> s_zones = new HashSet<String>();
    private static AdColonyRewardListener s_rewardListener;
    private static boolean s_fill = true;

    public static void setFill(boolean fill) {
        s_fill = fill;
    }

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        Log.i(TAG, "configure " + appId + ", zones " + Arrays.toString(zoneIds) + ", " + options);
        s_zones = new HashSet<String>(Arrays.asList(zoneIds));
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        s_rewardListener = listener;
        return true;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (s_fill && s_zones.contains(zoneId)) {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone());
                }
            }
        });
        return true;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void reward() {
        if (s_rewardListener != null) {
            s_rewardListener.onReward(new AdColonyReward());
        }
    }
}
