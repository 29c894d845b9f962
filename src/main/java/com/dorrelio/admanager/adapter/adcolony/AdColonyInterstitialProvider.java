/*
 * Handles AdColony interstitial ads for a single zone read from "interstitial_zone". initialize
 * only stores the zone; the SDK itself is configured by the core provider. fetchAd clears the held
 * ad and requests a new one, and the request listener stores a filled ad in m_interstitial.
 * showInterstitial then takes that ad and shows it on the UI thread. m_interstitial is the state
 * shared by the request callbacks, the show runnable and onExpiring, and it holds at most one
 * ready ad.
 */
package com.dorrelio.admanager.adapter.adcolony;

import android.app.Activity;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.dorrelio.admanager.provider.InterstitialProvider;

import org.json.JSONObject;

public class AdColonyInterstitialProvider extends InterstitialProvider {

    /**
     * Stays null until initialize reads a zone. While it is null, fetchAd does nothing.
     */
    private String m_zoneId;
    /**
     * Set by onRequestFilled. Cleared by fetchAd, by onRequestNotFilled and by a show attempt.
     */
    private AdColonyInterstitial m_interstitial;

    /**
     * Initialize an interstitial ad provider.
     */
    @Override
    public void initialize(Activity activity, JSONObject providerConfig) {
        // A null providerConfig throws here, outside the try block.
        logDebugSecret("initialize with: " + providerConfig.toString());

        if (providerConfig.has("interstitial_zone")) {
            try {
                m_zoneId = providerConfig.getString("interstitial_zone");
                if (m_zoneId != null) {
                    // Only the initialized state is reported here, and no ad is requested. The
                    // caller must call fetchAd to load one.
                    onInterstitialInitialized();
                }
            } catch(Throwable error) {
                logError("error initializing: " + error.toString(), error);
            }
        } else {
            logDebug("not initialized");
        }
    }

    /**
     * Pre-load an interstitial ad.
     */
    @Override
    public void fetchAd() {
        if (m_zoneId != null) {
            logDebug("fetchAd");

            try {
                // Loading is reported before the request is made, so the listener callbacks always
                // come after it.
                onInterstitialLoading();

                // The old ad is dropped before the new request is made. A show call made while the
                // request is pending then reports no ad instead of showing a stale one. A later
                // onExpiring also finds null and does not fetch again.
                m_interstitial = null;
                AdColony.requestInterstitial(m_zoneId, getInterstitialListener());
            } catch (Throwable error) {
                logError("error in fetchAd: " + error.toString(), error);
            }
        }
    }

    /**
     * Show the loaded interstitial ad.
     */
    @Override
    public void showInterstitial(Activity activity) {
        // With a null activity nothing runs, and no failed-to-show callback is sent either.
        if (activity != null) {
            // The check, the read of m_interstitial and show() all run on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (m_interstitial != null) {
                            if (!m_interstitial.isExpired()) {
                                logDebug("show ad now");

                                // The ad is used up by this show, so it is no longer held, and
                                // neither a second show nor its expiry reaches it. Consumed is
                                // reported before show(), so it is sent even when show() returns
                                // false. The failed-to-show callback then follows it.
                                AdColonyInterstitial interstitial = m_interstitial;
                                m_interstitial = null;
                                onInterstitialConsumed();

                                if (!interstitial.show()) {
                                    logDebug("error showing interstitial");
                                    onInterstitialFailedToShow();
                                }
                            } else {
                                logDebug("ad expired");
                                // An expired ad stays in m_interstitial until a later fetch or
                                // callback replaces or clears it.
                                onInterstitialFailedToShow();
                            }
                        } else {
                            logDebug("no ad available");
                            onInterstitialFailedToShow();
                        }
                    } catch (Throwable error) {
                        logError("error in showInterstitial: " + error.toString(), error);
                        // If the exception is thrown after onInterstitialConsumed, both consumed
                        // and failed-to-show are reported.
                        onInterstitialFailedToShow();
                    }
                }
            });
        }
    }

    /**
     * Each request gets a new listener. Every listener writes the same m_interstitial field.
     */
    private AdColonyInterstitialListener getInterstitialListener() {
        return new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial interstitial) {
                logDebug("onRequestFilled");

                // This overwrites any ad that is already held.
                m_interstitial = interstitial;
                onInterstitialLoaded();
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                logDebug("onRequestNotFilled");

                m_interstitial = null;
                onInterstitialFailedToLoad();
            }

            @Override
            public void onOpened(AdColonyInterstitial interstitial) {
                logDebug("onOpened");
                onInterstitialOpened();
            }

            @Override
            public void onClosed(AdColonyInterstitial interstitial) {
                logDebug("onClosed");
                onInterstitialClosed();
            }

            @Override
            public void onExpiring(AdColonyInterstitial interstitial) {
                logDebug("onExpiring");

                try {
                    // The expiring ad is only replaced if an ad is still held. After a show or a
                    // fetch the field is null, so nothing happens. Otherwise the ad is reported as
                    // consumed and fetchAd starts a new request, which clears the field.
                    if (m_interstitial != null) {
                        onInterstitialConsumed();
                        fetchAd();
                    }
                } catch (Throwable error) {
                    logError("error in onExpiring: " + error.toString(), error);
                }
            }

            @Override
            public void onLeftApplication(AdColonyInterstitial interstitial) {
                // Only logged. No manager callback is sent for leaving the app.
                logDebug("onLeftApplication");
            }

            @Override
            public void onClicked(AdColonyInterstitial interstitial) {
                logDebug("onClicked");
                onInterstitialTapped();
            }
        };
    }

    /**
     * Ad Provider name.
     */
    @Override
    public String getId() {
        return "adcolony";
    }
}
