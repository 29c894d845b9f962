/*
 * Holds constants shared by the library, including the last-resort sequence that SequenceClient
 * parses when neither a download nor the saved text yields one.
 */
package com.dorrelio.admanager.utils;

/**
 * The Globals class contains constants shared across the library.
 */
public class Globals {
    // static data members
    public static final String PREFERENCES_FILENAME = "admanager_prefs";
    public static final String PRIVACY_POLICY_URL = "https://privacy-policy.example/policy";
    public static final int RATING_PLEA_PERIOD = 10;
    /**
     * Already in the transformed format, so parseSequence uses it without transformAdsorbSequence;
     * unlike a transformed sequence, it has no reporting entry and enables four networks.
     */
    public static final String FALLBACK_SEQUENCE =
            "{ " +
              "\"enabled\" : { " +
                "\"admob\": true," +
                "\"applovin\": true," +
                "\"adcolony\": true," +
                "\"chartboost\": true " +
                "}, " +
              "\"ads\" : { " +
                "\"interstitial\" : { " +
                  "\"default\" : [" +
                    "{\"admob\":100},{\"applovin\":100},{\"adcolony\":100},{\"chartboost\":100}" +
                  "] " +
                "}, " +
                "\"rewarded\" : { " +
                  "\"default\" : [" +
                    "{\"admob\":100},{\"applovin\":100},{\"adcolony\":100},{\"chartboost\":100}" +
                  "] " +
                "} " +
              "} " +
            "}";
    /**
     * Gates Log.ds, which SequenceClient uses to log each transformed sequence; while false, those
     * messages are dropped.
     */
    public static final boolean LOG_DEBUG_SECRETS = false;
    public Globals() {
    }
}
