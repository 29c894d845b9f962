/* Part of the replacement of the GDPR consent dialog library: the player's choice. */
package com.michaelflisar.gdprdialog;

public enum GDPRConsentState {
    NON_PERSONAL_CONSENT_ONLY,
    PERSONAL_CONSENT
}
