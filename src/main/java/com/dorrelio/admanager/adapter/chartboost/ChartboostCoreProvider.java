/*
 * Starts the Chartboost SDK with the app id and signature from the config and forwards the
 * activity lifecycle to it. It also routes the SDK's single delegate to the interstitial and
 * rewarded sub-providers it registers. registerSubProviders creates both sub-providers and
 * registers them with ProviderManager. initialize then starts the SDK and installs a delegate that
 * sends interstitial callbacks to one sub-provider and rewarded-video callbacks to the other. The
 * lifecycle hooks record whether the activity is started and resumed, so initialize can replay
 * onStart and onResume if those events came before it.
 */
package com.dorrelio.admanager.adapter.chartboost;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

public class ChartboostCoreProvider extends CoreProvider {

    /**
     * Set once initialize has read the credentials. Until then setUserConsent changes nothing in
     * the SDK.
     */
    private boolean m_initialized = false;

    private Activity m_activity;
    /**
     * Mirror the activity's start and resume state as reported by the lifecycle hooks, which can
     * run before initialize.
     */
    private boolean m_started = false;
    private boolean m_resumed = false;

    /**
     * Created by registerSubProviders. The delegate null-checks them, so callbacks that arrive
     * before registration are dropped.
     */
    private ChartboostInterstitialProvider m_interstitialProvider;
    private ChartboostRewardedAdProvider m_rewardedAdProvider;

    @Override
    public void registerSubProviders() {
        // Both sub-providers rely on the SDK started by this class, and they receive ad events
        // only through its delegate.
        m_interstitialProvider = new ChartboostInterstitialProvider();
        ProviderManager.getInstance().registerProvider(m_interstitialProvider);

        m_rewardedAdProvider = new ChartboostRewardedAdProvider();
        ProviderManager.getInstance().registerProvider(m_rewardedAdProvider);
    }

    @Override
    public void initialize(Activity activity, JSONObject config) {
        logDebugSecret("initialize with: " + config.toString());
        // Both keys are required. Otherwise the SDK is not started and only "not initialized" is
        // logged.
        if (config.has("app_id") && config.has("app_signature")) {
            try {
                String appId = config.getString("app_id");
                String appSignature = config.getString("app_signature");
                // A missing flag counts as disabled. For example, a config with only app_id and
                // app_signature makes shouldRequestInterstitial return false.
                final boolean interstitialsEnabled = config.has("interstitial_enabled") ? config.getBoolean("interstitial_enabled") : false;
                final boolean rewardedAdsEnabled = config.has("rewarded_enabled") ? config.getBoolean("rewarded_enabled") : false;

                m_activity = activity;
                // Set before the SDK calls, so a later setUserConsent takes effect even if
                // starting the SDK below throws.
                m_initialized = true;

                // Data restriction is applied before startWithAppId, so the SDK starts with the
                // consent state already in place.
                if (!ProviderManager.getInstance().getUserConsent()) {
                    Chartboost.restrictDataCollection(m_activity, true);
                }

                Chartboost.startWithAppId(m_activity, appId, appSignature);
                Chartboost.setDelegate(new ChartboostDelegate() {
                    @Override
                    public boolean shouldRequestInterstitial(String location) {
                        // Returning false keeps the SDK from requesting interstitials when the
                        // config disables them.
                        return interstitialsEnabled;
                    }

                    @Override
                    public void didCacheInterstitial(String location) {
                        if (m_interstitialProvider != null) {
                            m_interstitialProvider.didCacheInterstitial(location);
                        }
                    }

                    @Override
                    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                        if (m_interstitialProvider != null) {
                            m_interstitialProvider.didFailToLoadInterstitial(location, error);
                        }
                    }

                    @Override
                    public void willDisplayInterstitial(String location) {
                        if (m_interstitialProvider != null) {
                            m_interstitialProvider.willDisplayInterstitial(location);
                        }
                    }

                    @Override
                    public void didDismissInterstitial(String location) {
                        if (m_interstitialProvider != null) {
                            m_interstitialProvider.didDismissInterstitial(location);
                        }
                    }

                    @Override
                    public void didCloseInterstitial(String location) {
                        if (m_interstitialProvider != null) {
                            m_interstitialProvider.didCloseInterstitial(location);
                        }
                    }

                    @Override
                    public void didClickInterstitial(String location) {
                        if (m_interstitialProvider != null) {
                            m_interstitialProvider.didClickInterstitial(location);
                        }
                    }

                    @Override
                    public void didDisplayInterstitial(String location) {
                        if (m_interstitialProvider != null) {
                            m_interstitialProvider.didDisplayInterstitial(location);
                        }
                    }

                    @Override
                    public void didFailToRecordClick(String uri, CBError.CBClickError error) {
                        // Click-recording failures, in-play events and SDK initialization go to no
                        // sub-provider and are only logged.
                        logDebug("didFailToRecordClick: " + uri + ", error: " + error);
                    }

                    @Override
                    public boolean shouldDisplayRewardedVideo(String location) {
                        // Display is always allowed here. Whether a video is shown is decided by
                        // the rewarded sub-provider's enabled flag and cache check.
                        return true;
                    }

                    @Override
                    public void didCacheRewardedVideo(String location) {
                        if (m_rewardedAdProvider != null) {
                            m_rewardedAdProvider.didCacheRewardedVideo(location);
                        }
                    }

                    @Override
                    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
                        if (m_rewardedAdProvider != null) {
                            m_rewardedAdProvider.didFailToLoadRewardedVideo(location, error);
                        }
                    }

                    @Override
                    public void didDismissRewardedVideo(String location) {
                        if (m_rewardedAdProvider != null) {
                            m_rewardedAdProvider.didDismissRewardedVideo(location);
                        }
                    }

                    @Override
                    public void didCloseRewardedVideo(String location) {
                        if (m_rewardedAdProvider != null) {
                            m_rewardedAdProvider.didCloseRewardedVideo(location);
                        }
                    }

                    @Override
                    public void didClickRewardedVideo(String location) {
                        if (m_rewardedAdProvider != null) {
                            m_rewardedAdProvider.didClickRewardedVideo(location);
                        }
                    }

                    @Override
                    public void didCompleteRewardedVideo(String location, int reward) {
                        if (m_rewardedAdProvider != null) {
                            m_rewardedAdProvider.didCompleteRewardedVideo(location, reward);
                        }
                    }

                    @Override
                    public void didDisplayRewardedVideo(String location) {
                        if (m_rewardedAdProvider != null) {
                            m_rewardedAdProvider.didDisplayRewardedVideo(location);
                        }
                    }

                    @Override
                    public void willDisplayVideo(String location) {
                        if (m_rewardedAdProvider != null) {
                            m_rewardedAdProvider.willDisplayVideo(location);
                        }
                    }

                    @Override
                    public void didCacheInPlay(String location) {
                        logDebug("didCacheInPlay: " + location);
                    }

                    @Override
                    public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
                        logDebug("didFailToLoadInPlay: " + location + ", error: " + error);
                    }

                    @Override
                    public void didInitialize() {
                        logDebug("didInitialize");
                    }

                    @Override
                    public boolean shouldDisplayInterstitial(String location) {
                        // Display is always allowed here. The interstitial sub-provider checks its
                        // own enabled flag and cache before asking to show.
                        return true;
                    }
                });

                // onCreate runs after the delegate is set, and the flags then bring the SDK up to
                // the activity's current state. For example, if onActivityStart and
                // onActivityResume both ran before initialize, both onStart and onResume are
                // replayed here.
                Chartboost.onCreate(m_activity);
                if (m_started) {
                    Chartboost.onStart(m_activity);
                }
                if (m_resumed) {
                    Chartboost.onResume(m_activity);
                }
            } catch (Throwable e) {
                // Any failure during startup is only logged, and m_initialized may already be true
                // at that point.
                logError("error initializing: " + e.toString(), e);
            }
        } else {
            logDebug("not initialized");
        }
    }

    // --------------------------------------
    // Activity Lifecycle
    // --------------------------------------

    @Override
    public void onActivityStart(Activity activity) {
        logDebug("onActivityStart");
        // Recorded so that initialize can replay onStart when it runs after this hook.
        m_started = true;
        Chartboost.onStart(activity);
    }

    @Override
    public void onActivityStop(Activity activity) {
        logDebug("onActivityStop");
        m_started = false;
        Chartboost.onStop(activity);
    }

    @Override
    public void onActivityPause(Activity activity) {
        logDebug("onActivityPause");
        // Cleared so a later initialize does not replay onResume for a paused activity.
        m_resumed = false;
        Chartboost.onPause(activity);
    }

    @Override
    public void onActivityResume(Activity activity) {
        logDebug("onActivityResume");
        m_resumed = true;
        Chartboost.onResume(activity);
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        logDebug("onActivityDestroy");
        Chartboost.onDestroy(activity);
    }

    @Override
    public boolean onActivityBackPressed(Activity activity) {
        // The SDK's result is passed straight back, so Chartboost decides whether the back press
        // counts as handled.
        return Chartboost.onBackPressed();
    }

    // --------------------------------------
    // User consent
    // --------------------------------------

    @Override
    public void setUserConsent(Activity activity, boolean userConsent) {
        try {
            if (m_initialized) {
                // Uses the activity saved by initialize, not the one passed in. Data is restricted
                // whenever consent is false.
                Chartboost.restrictDataCollection(m_activity, !userConsent);
            }
        } catch (Throwable e) {
            logError("error in setUserConsent: " + e.toString(), e);
        }
    }

    // --------------------------------------
    // Interface methods
    // --------------------------------------

    @Override
    public String getId() {
        // Same id string as both Chartboost sub-providers.
        return "chartboost";
    }
}
