/*
 * Base for rewarded-ad adapters. It forwards SDK progress to ProviderManager as the interstitial
 * base does, and also tracks whether a reward was granted during the current showing.
 * onRewardedAdShowRequest starts a showing and clears the reward, and a grant counts only inside a
 * showing. A close or a failure to show ends the showing, and a close passes the reward flag on.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

/**
 * A network's rewarded ads. Subclasses report their ad's progress through the on... methods, which
 * reach ProviderManager; a reward counts only while an ad of this provider shows.
 */
public abstract class RewardedAdProvider extends Provider {

    public abstract void showRewardedAd(Activity activity);

    protected void onRewardedAdInitialized() {
        ProviderManager.getInstance().onAdInitialized(this);
    }

    protected void onRewardedAdLoading() {
        logDebug("loading");
    }

    protected void onRewardedAdLoaded() {
        ProviderManager.getInstance().onAdLoaded(this);
    }

    protected void onRewardedAdFailedToLoad() {
        ProviderManager.getInstance().onAdFailedToLoad(this);
    }

    protected void onRewardedAdConsumed() {
        m_hasAd = false;
    }

    protected void onRewardedAdShowRequest() {
        m_showing = true;
        m_rewardGranted = false;
    }

    protected void onRewardGranted() {
        // A grant that arrives outside a showing, before the show request or after the close, is
        // ignored.
        if (m_showing) {
            m_rewardGranted = true;
        }
    }

    protected void onRewardedAdFailedToShow() {
        m_showing = false;
        ProviderManager.getInstance().onAdFailedToShow(this);
    }

    protected void onRewardedAdOpened() {
        ProviderManager.getInstance().onAdOpened(this);
    }

    protected void onRewardedAdClosed() {
        m_showing = false;
        // The flag is passed as it stands; it is cleared only by the next show request.
        ProviderManager.getInstance().onAdClosed(this, m_rewardGranted);
    }

    protected void onRewardedAdTapped() {
        logDebug("tapped");
    }

    private boolean m_showing;
    private boolean m_rewardGranted;
}
