/* Stand-in for an AdColony SDK ad, which is not served: it can be shown once. */
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final AdColonyInterstitialListener m_listener;
    private boolean m_shown;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        m_listener = listener;
    }

    public boolean isExpired() {
        return false;
    }

    public boolean show() {
        if (m_shown) {
            return false;
        }
        m_shown = true;
        final AdColonyInterstitial ad = this;
        AdColony.post(new Runnable() {
            @Override
            public void run() {
                m_listener.onOpened(ad);
                AdColony.reward();
                m_listener.onClosed(ad);
            }
        });
        return true;
    }
}
