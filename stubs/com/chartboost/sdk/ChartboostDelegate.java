/* Stand-in for the Chartboost SDK's delegate, which is not served. */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * This is an interface, so every method must be implemented; in the Chartboost SDK it is an
 * abstract class whose methods by default do nothing.
 */
public interface ChartboostDelegate {
    boolean shouldRequestInterstitial(String location);
    boolean shouldDisplayInterstitial(String location);
    void didCacheInterstitial(String location);
    void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);
    void willDisplayInterstitial(String location);
    void didDismissInterstitial(String location);
    void didCloseInterstitial(String location);
    void didClickInterstitial(String location);
    void didDisplayInterstitial(String location);
    void didFailToRecordClick(String uri, CBError.CBClickError error);
    boolean shouldDisplayRewardedVideo(String location);
    void didCacheRewardedVideo(String location);
    void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error);
    void didDismissRewardedVideo(String location);
    void didCloseRewardedVideo(String location);
    void didClickRewardedVideo(String location);
    void didCompleteRewardedVideo(String location, int reward);
    void didDisplayRewardedVideo(String location);
    void willDisplayVideo(String location);
    void didCacheInPlay(String location);
    void didFailToLoadInPlay(String location, CBError.CBImpressionError error);
    void didInitialize();
}
