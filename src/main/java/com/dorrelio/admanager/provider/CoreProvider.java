package com.dorrelio.admanager.provider;

import android.app.Activity;

/**
 * Starts a network's SDK and registers the providers of the ad formats it serves.
 */
public abstract class CoreProvider extends Provider {

    public abstract void registerSubProviders();

    /** Hands the user's consent to the SDK. Does nothing by default, for SDKs that read it only at initialize. */
    public void setUserConsent(Activity activity, boolean userConsent) {
    }
}
