/*
 * Loads and shows AdMob interstitials for the ad unit named in the config, and reports each stage
 * to the InterstitialProvider base through its on... callbacks. initialize creates the
 * InterstitialAd and attaches a listener that maps AdMob events to those callbacks. fetchAd then
 * requests an ad, and showInterstitial displays it if one has loaded. Both of those do their SDK
 * work on the activity's UI thread. fetchAd does nothing until initialize has set the ad unit, the
 * activity and the ad object.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dorrelio.admanager.provider.InterstitialProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

public class AdmobBackfillInterstitialProvider extends InterstitialProvider {

    /**
     * Ad unit id from the config. It is set together with m_activity and m_interstitialAd only
     * when initialize gets that far, and fetchAd checks all three.
     */
    private String m_adUnit;
    private Activity m_activity;
    private InterstitialAd m_interstitialAd;

    @Override
    public void initialize(Activity activity, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());
        // Without the key the provider stays uninitialized and no callback fires. An error thrown
        // inside is only logged, so callers get no initialized notice then either.
        if (config.has("interstitial_adunit")) {
            try {
                m_adUnit = config.getString("interstitial_adunit");
                if (m_adUnit != null) {
                    m_activity = activity;
                    m_interstitialAd = new InterstitialAd(m_activity);
                    m_interstitialAd.setAdListener(getAdListener());
                    m_interstitialAd.setAdUnitId(m_adUnit);
                    // Reported only after the listener and ad unit are in place, so a fetch
                    // triggered by this notice finds a ready ad object.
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
    public void fetchAd() {
        if (m_adUnit != null && m_interstitialAd != null && m_activity != null) {
            logDebug("fetchAd");
            // Loading is reported on the calling thread before the request is posted, so the base
            // class sees the loading state even if the UI thread runs the request later.
            onInterstitialLoading();
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdRequest.Builder builder = new AdRequest.Builder();

                    // Request non-personalized ads when the user has not given consent
                    if (!ProviderManager.getInstance().getUserConsent()) {
                        Bundle extras = new Bundle();
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        extras.putString("npa", "1");
                    }

                    m_interstitialAd.loadAd(builder.build());
                }
            });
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
                        if (m_interstitialAd != null && m_interstitialAd.isLoaded()) {
                            logDebug("show ad now");
                            // Consumed is reported before show(), so the ad counts as used by the
                            // time display begins. If no ad is loaded, failed-to-show is reported
                            // instead.
                            onInterstitialConsumed();
                            m_interstitialAd.show();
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

    /**
     * Get the interstitial ad listener.
     */
    private AdListener getAdListener() {
        // Explicit reference to the provider, so the callbacks below clearly call the provider's
        // notification methods from inside the anonymous AdListener.
        final AdmobBackfillInterstitialProvider _this = this;
        return new AdListener() {

            /**
             * Called when the ad is closed.
             */
            @Override
            public void onAdClosed() {
                logDebug("onAdClosed");
                _this.onInterstitialClosed();
            }

            /**
             * Called when an ad could not be loaded.
             */
            @Override
            public void onAdFailedToLoad(int error) {
                logDebug("onAdFailedToLoad with error: " + error);
                _this.onInterstitialFailedToLoad();
            }

            /**
             * Called when an ad leaves the app (such as to play the
             * landing page in the browser.)
             */
            @Override
            public void onAdLeftApplication() {
                // Leaving the app is the event reported to the base class as a tap.
                logDebug("onAdLeftApplication");
                _this.onInterstitialTapped();
            }

            /**
             * Called when an ad is opened.
             */
            @Override
            public void onAdOpened() {
                logDebug("onAdOpened");
                _this.onInterstitialOpened();
            }

            /**
             * Called when an ad loads.
             */
            @Override
            public void onAdLoaded() {
                logDebug("onAdLoaded");
                _this.onInterstitialLoaded();
            }
        };
    }

    @Override
    public String getId() {
        return "admob_backfill";
    }
}
