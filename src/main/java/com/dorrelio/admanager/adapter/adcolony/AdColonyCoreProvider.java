/*
 * Configures the AdColony SDK from a JSON provider config and registers the interstitial and
 * rewarded providers that use it. initialize reads "app_id" plus up to two zone ids, the same
 * "interstitial_zone" and "rewarded_zone" keys the sub-providers read, and passes them to
 * AdColony.configure. It also passes GDPR consent and whether the user is subject to GDPR, both
 * taken from ProviderManager. Missing keys and errors are only logged.
 */
package com.dorrelio.admanager.adapter.adcolony;

import android.app.Activity;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdColonyCoreProvider extends CoreProvider {
    /**
     * Register all the sub-providers.
     */
    @Override
    public void registerSubProviders() {
        ProviderManager.getInstance().registerProvider(new AdColonyInterstitialProvider());
        ProviderManager.getInstance().registerProvider(new AdColonyRewardedAdProvider());
    }

    /**
     * Initialize the network SDK.
     */
    @Override
    public void initialize(Activity activity, JSONObject providerConfig) {
        // providerConfig must be non-null, because toString() is called here, outside the try
        // block.
        logDebugSecret("initialize with: " + providerConfig.toString());

        if (providerConfig.has("app_id")) {
            try {
                // Any exception from reading the config or from the SDK is caught below. Catching
                // Throwable also covers Errors, so nothing thrown here reaches the caller.
                String appId = providerConfig.getString("app_id");
                if (appId != null) {
                    // Zones are listed interstitial first, then rewarded. With both keys set to
                    // "zA" and "zB" the array is ["zA", "zB"]. With only "rewarded_zone" it holds
                    // a single entry.
                    List<String> zones = new ArrayList<>();

                    if (providerConfig.has("interstitial_zone")) {
                        zones.add(providerConfig.getString("interstitial_zone"));
                    }

                    if (providerConfig.has("rewarded_zone")) {
                        zones.add(providerConfig.getString("rewarded_zone"));
                    }

                    // With an app_id but no zone keys, AdColony.configure is never called.
                    if (zones.size() == 0) {
                        logDebug("no placements configured");
                    } else {
                        String[] zoneArray = zones.toArray(new String[] {});
                        // The boolean consent is turned into a string, true to "1" and false to
                        // "0", for the SDK's consent setter.
                        String consentStr = ProviderManager.getInstance().getUserConsent() ? "1" : "0";
                        AdColonyAppOptions options = new AdColonyAppOptions()
                            .setGDPRConsentString(consentStr)
                            .setGDPRRequired(ProviderManager.getInstance().getIsGDPRSubject());

                        AdColony.configure(activity, options, appId, zoneArray);
                    }
                }
            } catch(Throwable error) {
                logError("error initializing: " + error.toString(), error);
            }
        } else {
            logDebug("not initialized");
        }
    }

    /**
     * Ad Provider name.
     */
    @Override
    public String getId() {
        // All three AdColony providers return this same id.
        return "adcolony";
    }
}
