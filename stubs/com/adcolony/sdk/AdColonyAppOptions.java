/* Stand-in for the AdColony SDK's app options, which is not served: it keeps the consent settings. */
package com.adcolony.sdk;

public class AdColonyAppOptions {
    private String m_consent;
    private boolean m_required;

    public AdColonyAppOptions setGDPRConsentString(String consent) {
        m_consent = consent;
        return this;
    }

    public AdColonyAppOptions setGDPRRequired(boolean required) {
        m_required = required;
        return this;
    }

    @Override
    public String toString() {
        return "GDPR consent " + m_consent + ", required " + m_required;
    }
}
