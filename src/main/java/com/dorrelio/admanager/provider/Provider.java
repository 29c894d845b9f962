package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import org.json.JSONObject;

/**
 * An adapter for one network: it follows the activity lifecycle and is initialized with that
 * network's settings once the sequence enables it.
 */
public abstract class Provider extends Worker {

    public abstract String getId();

    public abstract void initialize(Activity activity, JSONObject providerConfig);

    /** Pre-loads an ad. Does nothing by default, for providers that load on their own. */
    public void fetchAd() {
    }

    protected void logDebug(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    protected void logDebugSecret(String message) {
        Log.ds(getClass().getSimpleName(), message);
    }

    protected void logError(String message, Throwable error) {
        Log.e(getClass().getSimpleName(), message, error);
    }

    /** True while a loaded ad has been neither shown nor lost. Set by the ad providers. */
    boolean m_hasAd;

    /** The placement of the ad being shown, for the listener's open, close and show events. */
    String m_placement;
}
