package com.dorrelio.admanager.provider;

/**
 * A network that records the game's events.
 */
public abstract class ReportingProvider extends Provider {

    public abstract void reportEvent(String event);

    public abstract void reportEvent(String event, String key, String value);
}
