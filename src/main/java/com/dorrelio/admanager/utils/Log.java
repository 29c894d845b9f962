package com.dorrelio.admanager.utils;

/**
 * This logger allows you to use the standard logcat filter 'Ads' to view logs from all classes in
 * this library.  The '.ds' method only logs when Globals.LOG_DEBUG_SECRETS is set.
 */
public class Log {

	// static methods

    /** Sends an INFO log message. */
    public static void i(String tag, String message) {
        // Every tag gets the "Ads." prefix, so "SequenceClient" is logged as "Ads.SequenceClient".
        android.util.Log.i(TAG_PREFIX + tag, message);
	}

    /** Sends a VERBOSE log message. */
	public static void v(String tag, String message) {
		android.util.Log.v(TAG_PREFIX + tag, message);
	}

    /** Sends a DEBUG log message. */
    public static void d(String tag, String message) {
		android.util.Log.d(TAG_PREFIX + tag, message);
	}

    /** Sends a DEBUG log message with accompanying exception to log. */
    public static void d(String tag, String message, Throwable e) {
		android.util.Log.d(TAG_PREFIX + tag, message, e);
	}

    /** Sends a WARN log message. */
    public static void w(String tag, String message) {
		android.util.Log.w(TAG_PREFIX + tag, message);
	}

    /** Sends a WARN log message with accompanying exception to log. */
    public static void w(String tag, String message, Throwable e) {
		android.util.Log.w(TAG_PREFIX + tag, message, e);
	}

    /** Sends an ERROR log message. */
    public static void e(String tag, String message) {
		android.util.Log.e(TAG_PREFIX + tag, message);
	}

    /** Sends an ERROR log message with accompanying exception to log. */
    public static void e(String tag, String message, Throwable e) {
		android.util.Log.e(TAG_PREFIX + tag, message, e);
	}
	
	/** Sends a DEBUG SECRET message. */
	public static void ds(String tag, String message) {
		// LOG_DEBUG_SECRETS is a compile-time constant, so while it is false nothing is logged
		// here. The caller still builds the message string.
		if (Globals.LOG_DEBUG_SECRETS) {
			d(tag,  message);
		}
	}

    // private data members

    private static final String TAG_PREFIX = "Ads.";

}
