/*
 * Handles AdColony rewarded ads for the zone in "rewarded_zone". Ads are loaded and shown as
 * AdColonyInterstitial objects, just like the interstitial provider. The reward itself arrives
 * through a separate reward listener. initialize stores the zone and registers that listener with
 * the SDK. fetchAd clears the held ad and requests a new one, and the request listener keeps a
 * filled ad in m_interstitial. showRewardedAd takes that ad and shows it on the UI thread.
 * m_interstitial is shared by the request callbacks, the show runnable and onExpiring.
 */
package com.dorrelio.admanager.adapter.adcolony;

import android.app.Activity;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

public class AdColonyRewardedAdProvider extends RewardedAdProvider {

    /**
     * Null until initialize reads a zone. While it is null, fetchAd is a no-op.
     */
    private String m_zoneId;
    /**
     * The one ready ad. Written by the request callbacks, and cleared by fetchAd and by a show
     * attempt.
     */
    private AdColonyInterstitial m_interstitial;

    /**
     * Initialize a rewarded video ad provider.
     */
    @Override
    public void initialize(Activity activity, JSONObject providerConfig) {
        // Throws on a null providerConfig, because this line sits outside the try block.
        logDebugSecret("initialize with: " + providerConfig.toString());

        if (providerConfig.has("rewarded_zone")) {
            try {
                m_zoneId = providerConfig.getString("rewarded_zone");
                if (m_zoneId != null) {
                    // The reward listener is set on the SDK itself, not per request. Rewards
                    // therefore reach onReward below and never reach the interstitial listener.
                    AdColony.setRewardListener(getRewardListener());
                    onRewardedAdInitialized();
                }
            } catch(Throwable error) {
                logError("error initializing: " + error.toString(), error);
            }
        } else {
            logDebug("not initialized");
        }
    }

    /**
     * Pre-load a rewarded video ad.
     */
    @Override
    public void fetchAd() {
        if (m_zoneId != null) {
            logDebug("fetchAd");

            try {
                // Loading is reported before the request, so the listener's loaded or failed
                // callback always follows it.
                onRewardedAdLoading();

                // Clearing the ad first means a show call during the pending request reports no
                // ad. It also means an expiry of the old ad does not start another fetch.
                m_interstitial = null;
                AdColony.requestInterstitial(m_zoneId, getInterstitialListener());
            } catch (Throwable error) {
                logError("error in fetchAd: " + error.toString(), error);
            }
        }
    }

    /**
     * Show the loaded rewarded video ad.
     */
    @Override
    public void showRewardedAd(Activity activity) {
        // A null activity makes this a silent no-op, with no failed-to-show callback.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (m_interstitial != null) {
                            if (!m_interstitial.isExpired()) {
                                logDebug("show ad now");

                                // The ad is used up by this show, so it is no longer held.
                                // Consumed and show-request are both sent before show(). If show()
                                // returns false, they are followed by failed-to-show.
                                AdColonyInterstitial interstitial = m_interstitial;
                                m_interstitial = null;
                                onRewardedAdConsumed();
                                onRewardedAdShowRequest();

                                if (!interstitial.show()) {
                                    logDebug("error showing rewarded ad");
                                    onRewardedAdFailedToShow();
                                }
                            } else {
                                logDebug("ad expired");
                                // The expired ad is not cleared here. It stays held until the next
                                // fetch or fill replaces it.
                                onRewardedAdFailedToShow();
                            }
                        } else {
                            logDebug("no ad available");
                            onRewardedAdFailedToShow();
                        }
                    } catch (Throwable error) {
                        logError("error in showRewardedAd: " + error.toString(), error);
                        // An exception thrown after the consumed and show-request callbacks is
                        // reported as failed-to-show on top of them.
                        onRewardedAdFailedToShow();
                    }
                }
            });
        }
    }

    /**
     * A new listener is built for each request, but all of them share m_interstitial with the rest
     * of the class.
     */
    private AdColonyInterstitialListener getInterstitialListener() {
        return new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial interstitial) {
                logDebug("onRequestFilled");

                // Replaces whatever ad was held before.
                m_interstitial = interstitial;
                onRewardedAdLoaded();
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                logDebug("onRequestNotFilled");

                m_interstitial = null;
                onRewardedAdFailedToLoad();
            }

            @Override
            public void onOpened(AdColonyInterstitial interstitial) {
                logDebug("onOpened");
                onRewardedAdOpened();
            }

            @Override
            public void onClosed(AdColonyInterstitial interstitial) {
                logDebug("onClosed");
                onRewardedAdClosed();
            }

            @Override
            public void onExpiring(AdColonyInterstitial interstitial) {
                logDebug("onExpiring");

                try {
                    // Only acts while an ad is held. The held ad is then reported consumed and a
                    // new fetch starts, which clears the field. After a show the field is null, so
                    // the shown ad's expiry triggers nothing.
                    if (m_interstitial != null) {
                        onRewardedAdConsumed();
                        fetchAd();
                    }
                } catch (Throwable error) {
                    logError("error in onExpiring: " + error.toString(), error);
                }
            }

            @Override
            public void onLeftApplication(AdColonyInterstitial interstitial) {
                // Logged only. The manager is not notified.
                logDebug("onLeftApplication");
            }

            @Override
            public void onClicked(AdColonyInterstitial interstitial) {
                logDebug("onClicked");
                onRewardedAdTapped();
            }
        };
    }

    private AdColonyRewardListener getRewardListener() {
        return new AdColonyRewardListener() {
            @Override
            public void onReward(AdColonyReward reward) {
                // A null reward or a failed reward is only logged. The manager gets neither a
                // grant nor a failure callback.
                if (reward != null && reward.success()) {
                    logDebug("onReward: success");
                    onRewardGranted();
                } else {
                    logDebug("onReward: failure");
                }
            }
        };
    }

    /**
     * Ad Provider name.
     */
    @Override
    public String getId() {
        // The same id as the other two AdColony providers.
        return "adcolony";
    }
}
