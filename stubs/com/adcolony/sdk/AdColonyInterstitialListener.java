/* Stand-in for the AdColony SDK's ad listener, which is not served. */
package com.adcolony.sdk;

public interface AdColonyInterstitialListener {
    void onRequestFilled(AdColonyInterstitial interstitial);
    void onRequestNotFilled(AdColonyZone zone);
    void onOpened(AdColonyInterstitial interstitial);
    void onClosed(AdColonyInterstitial interstitial);
    void onExpiring(AdColonyInterstitial interstitial);
    void onLeftApplication(AdColonyInterstitial interstitial);
    void onClicked(AdColonyInterstitial interstitial);
}
