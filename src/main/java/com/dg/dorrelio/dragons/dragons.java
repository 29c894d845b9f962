/*
 * Hosts the game activity and ties together three parties: the static jniBridge, an
 * androidStoreGoogle store, and the ProviderManager ad singleton. Each lifecycle callback is
 * forwarded to the bridge, to the store when it exists, and to ProviderManager. On the way up,
 * super runs before bridge and store; on the way down, store and bridge run before super. Ad
 * callbacks arrive through one static listener that reaches the current instance through the
 * static m_activity. The listener updates the readiness flags that jniBridge reads, logs Answers
 * analytics events, and pushes integer ad event codes to KanjiGameLib. GDPR consent callbacks go
 * straight to ProviderManager.
 */
package com.dg.dorrelio.dragons;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.bigfishgames.kanji.KanjiActivity;
import com.bigfishgames.kanji.KanjiGameLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.dorrelio.admanager.provider.EventListener;
import com.dorrelio.admanager.provider.ProviderManager;

import io.fabric.sdk.android.Fabric;

public class dragons extends KanjiActivity implements GDPR.IGDPRCallback {
    /**
     * Log tag for every listener message; jniBridge logs under the same literal.
     */
    public static String TAG = "Kanji";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static so the static listener can find the live instance; each onCreate overwrites it,
        // so after the activity is recreated the callbacks land on the new instance.
        m_activity = this;
		m_store = new androidStoreGoogle(this);
        // Hands the store to the bridge; until this runs, the bridge's store calls return their
        // fallback values.
        jniBridge.onCreate(this, m_store);
        // ProviderManager is a singleton that outlives any one activity, so the listener and
        // onCreate are applied only the first time; later instances still get ad events because
        // the listener reads m_activity rather than capturing this.
        if (!ProviderManager.getInstance().isCreated()) {
            ProviderManager.getInstance().setEventListener(getProviderManagerEventListener());
            ProviderManager.getInstance().onCreate(this);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown follows the lifecycle order used elsewhere: bridge first, then the store, then
        // super, with ProviderManager always notified last.
        jniBridge.onDestroy();
        if (m_store != null) {
            m_store.onDestroy();
        }
        super.onDestroy();
        ProviderManager.getInstance().onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The bridge receives the current surface view on every start.
        jniBridge.onStart(view);
        if (m_store != null) {
            m_store.onStart(view);
        }
        ProviderManager.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        // Store and bridge stop before super, the reverse of the order used in onStart.
        if (m_store != null) {
            m_store.onStop();
            }
        jniBridge.onStop();
        super.onStop();
        ProviderManager.getInstance().onStop(this);
    }

    @Override
    protected void onPause() {
        if (m_store != null) {
            m_store.onPause();
        }
        jniBridge.onPause();
        super.onPause();
        ProviderManager.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        jniBridge.onResume();
        if (m_store != null) {
            m_store.onResume();
        }
        ProviderManager.getInstance().onResume(this);
    }

    @Override
    public void onBackPressed() {
        // ProviderManager gets first claim on Back; only when it returns false does the default
        // handling run.
        if (!ProviderManager.getInstance().onBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store gets the result first; if there is no store, or the store returns false, the
        // result goes on to super.
        if (m_store == null || m_store.onActivityResult(requestCode, resultCode, data) == false) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static, so it captures no activity instance; each callback reaches the activity through
     * m_activity and skips the flag update when that is null, while still sending its KanjiGameLib
     * event.
     */
    private static EventListener getProviderManagerEventListener() {
        return new EventListener() {
            @Override
            public void onInterstitialReady(String providerName) {
                Log.d(TAG, "onInterstitialReady: " + providerName);
                if (m_activity != null) {
                    m_activity.m_interstitialReady = true;
                }
                KanjiGameLib.onAdsorbEvent(AD_EVENT_INTERSTITIAL_READY);
            }

            @Override
            public void onInterstitialUnavailable(String providerName) {
                Log.d(TAG, "onInterstitialUnavailable: " + providerName);
                if (m_activity != null) {
                    m_activity.m_interstitialReady = false;
                }
            }

            @Override
            public void onInterstitialOpened(String providerName, String providerAdId) {
                Log.d(TAG, "onInterstitialOpened: " + providerName);
            }

            @Override
            public void onInterstitialClosed(String providerName, String providerAdId) {
                Log.d(TAG, "onInterstitialClosed: " + providerName);
                // Analytics counts an interstitial as served only when it closes, and tags it with
                // the provider ad id rather than the provider name.
                Answers.getInstance().logCustom(new CustomEvent("interstitialServed").putCustomAttribute("provider", providerAdId));
                KanjiGameLib.onAdsorbEvent(AD_EVENT_INTERSTITIAL_REMOVED);
            }

            @Override
            public void onInterstitialFailedToFill(String providerName, boolean networkConnected) {
                Log.d(TAG, "onInterstitialFailedToFill: " + providerName + ", network connected: " + networkConnected);
                // Fill failures are only logged; the game gets no event, unlike a failure to show.
                Answers.getInstance().logCustom(new CustomEvent("interstitialFailedToFill").putCustomAttribute("networkConnected", Boolean.toString(networkConnected)));
            }

            @Override
            public void onInterstitialFailedToShow(String providerName, String providerAdId) {
                Log.d(TAG, "onInterstitialFailedToShow: " + providerName + ", provider: " + providerAdId);
                Answers.getInstance().logCustom(new CustomEvent("interstitialFailedToShow").putCustomAttribute("provider", providerAdId));
                KanjiGameLib.onAdsorbEvent(AD_EVENT_INTERSTITIAL_NO_FILL);
            }

            @Override
            public void onRewardedAdReady(String providerName) {
                Log.d(TAG, "onRewardedAdReady: " + providerName);
                if (m_activity != null) {
                    m_activity.m_rewardedAdReady = true;
                }
                KanjiGameLib.onAdsorbEvent(AD_EVENT_VIDEO_READY);
            }

            @Override
            public void onRewardedAdUnavailable(String providerName) {
                Log.d(TAG, "onRewardedAdUnavailable: " + providerName);
                if (m_activity != null) {
                    m_activity.m_rewardedAdReady = false;
                }
                // Unlike the interstitial case, losing a rewarded ad also tells the game, with the
                // video no-fill code.
                KanjiGameLib.onAdsorbEvent(AD_EVENT_VIDEO_NO_FILL);
            }

            @Override
            public void onRewardedAdOpened(String providerName, String providerAdId) {
                Log.d(TAG, "onRewardedAdOpened: " + providerName + ", provider: " + providerAdId);
            }

            @Override
            public void onRewardedAdClosed(String providerName, String providerAdId, boolean rewardCompleted) {
                Log.d(TAG, "onRewardedAdClosed: " + providerName + ", provider: " + providerAdId);
                Answers.getInstance().logCustom(new CustomEvent("rewardedAdServed").putCustomAttribute("provider", providerAdId).putCustomAttribute("rewardGranted", Boolean.toString(rewardCompleted)));
                // The completed code is sent before the closed code, so the game sees the reward
                // first; an unfinished ad sends only the close. For example, rewardCompleted true
                // sends AD_EVENT_VIDEO_COMPLETED and then AD_EVENT_VIDEO_CLOSED.
                if (rewardCompleted) {
                    KanjiGameLib.onAdsorbEvent(AD_EVENT_VIDEO_COMPLETED);
                }
                KanjiGameLib.onAdsorbEvent(AD_EVENT_VIDEO_CLOSED);
            }

            @Override
            public void onRewardedAdFailedToFill(String providerName, boolean networkConnected) {
                Log.d(TAG, "onRewardedAdFailedToFill: " + providerName + ", network connected: " + networkConnected);
                Answers.getInstance().logCustom(new CustomEvent("rewardedAdFailedToFill").putCustomAttribute("networkConnected", Boolean.toString(networkConnected)));
            }

            @Override
            public void onRewardedAdFailedToShow(String providerName, String providerAdId) {
                Log.d(TAG, "onRewardedAdFailedToShow: " + providerName + ", provider: " + providerAdId);
                Answers.getInstance().logCustom(new CustomEvent("rewardedAdFailedToShow").putCustomAttribute("provider", providerAdId));
                // This is the same code jniBridge sends when the player declines the video dialog.
                KanjiGameLib.onAdsorbEvent(AD_EVENT_VIDEO_NO_FILL_USER_SAW);
            }

            @Override
            public void onAppRatingAccepted() {
                Log.d(TAG, "onAppRatingAccepted");
                Answers.getInstance().logCustom(new CustomEvent("appRatingRequested").putCustomAttribute("accepted", Boolean.toString(true)));
            }

            @Override
            public void onAppRatingDeclined() {
                Log.d(TAG, "onAppRatingDeclined");
                Answers.getInstance().logCustom(new CustomEvent("appRatingRequested").putCustomAttribute("accepted", Boolean.toString(false)));
            }

            @Override
            public void onInitialize() {
                Log.d(TAG, "onInitialize");
                if (m_activity != null) {
                    // Crash reporting starts only once ProviderManager signals initialization, not
                    // in onCreate.
                    m_activity.initializeFabric();
                }
            }

            @Override
            public void onMediationServerSuccess() {
                Log.d(TAG, "onMediationServerSuccess");
            }

            @Override
            public void onMediationServerError(String errorMessage) {
                Log.d(TAG, "onMediationServerError: " + errorMessage);
            }
        };
    }

    private void initializeFabric() {
        // The flag is per instance, so Fabric.with runs at most once for each activity instance.
        if (!m_fabricInitialized) {
            m_fabricInitialized = true;
            Log.d(TAG, "initializeFabric");
            Fabric.with(this, new Crashlytics());
        }
    }

    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData data) {
        // Consent handling is delegated entirely to ProviderManager, with this activity passed
        // along.
        ProviderManager.getInstance().onConsentNeedsToBeRequested(this, data);
    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState consentInformation, boolean needsConsent) {
        ProviderManager.getInstance().onConsentInfoUpdate(this, consentInformation, needsConsent);
    }

    public boolean isInterstitialReady() {
        return m_interstitialReady;
    }

    /**
     * Polled by jniBridge.loadSuccessVideo; the value is whatever the last ready or unavailable
     * callback set.
     */
    public boolean isRewardedAdReady() {
        return m_rewardedAdReady;
    }

    /**
     * Created in onCreate; the null checks in the lifecycle methods guard every use.
     */
    private androidStore m_store;
    private boolean m_fabricInitialized = false;
    /**
     * Only the ready and unavailable callbacks change these flags, so an ad being shown or closed
     * leaves them as they were.
     */
    private boolean m_interstitialReady = false;
    private boolean m_rewardedAdReady = false;
    private static dragons m_activity;

    /**
     * Codes passed to KanjiGameLib.onAdsorbEvent; jniBridge repeats three of them (11, 12 and 6)
     * for its own calls.
     */
    private static final int AD_EVENT_INTERSTITIAL_READY      = 7;
    private static final int AD_EVENT_INTERSTITIAL_NO_FILL    = 5;
    private static final int AD_EVENT_INTERSTITIAL_REMOVED    = 1;
    private static final int AD_EVENT_VIDEO_READY             = 11;
    private static final int AD_EVENT_VIDEO_NO_FILL           = 12;
    private static final int AD_EVENT_VIDEO_COMPLETED         = 3;
    private static final int AD_EVENT_VIDEO_CLOSED            = 2;
    private static final int AD_EVENT_VIDEO_NO_FILL_USER_SAW  = 6;
}
