/*
 * Sends the game's events to Flurry Analytics through FlurryAgent. initialize starts the agent
 * with the config's api_key, and both reportEvent overloads pass the event on and log what
 * logEvent returns. Any Throwable is logged instead of thrown. ProviderManager finds this provider
 * by the id "flurry" when a sequence's reporting list names that network.
 */
package com.dorrelio.admanager.adapter.flurry;

import android.app.Activity;

import com.dorrelio.admanager.provider.ReportingProvider;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Records the game's events in Flurry Analytics. It needs "api_key" in config.
 */
public class FlurryReportingProvider extends ReportingProvider {

    @Override
    public void initialize(Activity activity, JSONObject providerConfig) {
        logDebugSecret("initialize with: " + providerConfig.toString());

        // Without an api_key the agent is never built, yet reportEvent still calls FlurryAgent,
        // and any error there is caught and logged.
        if (providerConfig.has("api_key")) {
            try {
                new FlurryAgent.Builder().build(activity, providerConfig.getString("api_key"));
            } catch (Throwable error) {
                logError("error initializing: " + error.toString(), error);
            }
        } else {
            logDebug("not initialized");
        }
    }

    @Override
    public void reportEvent(String event) {
        try {
            logDebug("logEvent " + event + ": " + FlurryAgent.logEvent(event));
        } catch (Throwable error) {
            logError("error in reportEvent: " + error.toString(), error);
        }
    }

    @Override
    public void reportEvent(String event, String key, String value) {
        try {
            // Puts the single key/value pair into the map form that logEvent takes for event
            // parameters; a null key or value goes into the HashMap as given.
            Map<String, String> parameters = new HashMap<>();
            parameters.put(key, value);
            logDebug("logEvent " + event + ": " + FlurryAgent.logEvent(event, parameters));
        } catch (Throwable error) {
            logError("error in reportEvent: " + error.toString(), error);
        }
    }

    /**
     * Ad Provider name.
     */
    @Override
    public String getId() {
        return "flurry";
    }
}
