package com.dorrelio.admanager.provider;

/**
 * Using this interface, you can receive callbacks when various ad events occur.
 */
public interface EventListener {
    void onInitialize();
    void onInterstitialUnavailable(String placement);
    void onInterstitialReady(String placement);
    /**
     * Open and close events name the serving network. Unavailable and ready events carry only the
     * placement.
     */
    void onInterstitialOpened(String network, String placement);
    void onInterstitialClosed(String network, String placement);
    void onRewardedAdUnavailable(String placement);
    void onRewardedAdReady(String placement);
    void onRewardedAdOpened(String network, String placement);
    void onRewardedAdClosed(String network, String placement, boolean isRewarded);
    void onAppRatingAccepted();
    void onAppRatingDeclined();
    void onInterstitialFailedToShow(String network, String placement);
    /**
     * Fill failures carry the ad network and whether the device is online, but no placement.
     */
    void onInterstitialFailedToFill(String network, boolean networkConnected);
    void onRewardedAdFailedToShow(String network, String placement);
    void onRewardedAdFailedToFill(String network, boolean networkConnected);
    void onMediationServerSuccess();
    void onMediationServerError(String processName);
}
