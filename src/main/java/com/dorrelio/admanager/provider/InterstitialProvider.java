/*
 * Base for interstitial adapters. A subclass implements showInterstitial and calls these hooks as
 * its SDK reports progress. Most hooks forward to the ProviderManager singleton, which fetches
 * ads, sets the has-ad flag and informs the game. Loading and tapping are only logged.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

/**
 * A network's interstitial ads. Subclasses report their ad's progress through the on... methods,
 * which reach ProviderManager.
 */
public abstract class InterstitialProvider extends Provider {

    public abstract void showInterstitial(Activity activity);

    protected void onInterstitialInitialized() {
        ProviderManager.getInstance().onAdInitialized(this);
    }

    protected void onInterstitialLoading() {
        logDebug("loading");
    }

    protected void onInterstitialLoaded() {
        ProviderManager.getInstance().onAdLoaded(this);
    }

    protected void onInterstitialFailedToLoad() {
        ProviderManager.getInstance().onAdFailedToLoad(this);
    }

    protected void onInterstitialConsumed() {
        // Clears the flag directly, without telling ProviderManager, so pickProvider and hasAd
        // stop counting this provider once its ad is used.
        m_hasAd = false;
    }

    protected void onInterstitialFailedToShow() {
        ProviderManager.getInstance().onAdFailedToShow(this);
    }

    protected void onInterstitialOpened() {
        ProviderManager.getInstance().onAdOpened(this);
    }

    protected void onInterstitialClosed() {
        // An interstitial never grants a reward, so the reward flag passed on is false.
        ProviderManager.getInstance().onAdClosed(this, false);
    }

    protected void onInterstitialTapped() {
        logDebug("tapped");
    }
}
