/* Stand-in for the Crashlytics kit, which is not served: Fabric only logs that it was started. */
package com.crashlytics.android;

public class Crashlytics {
}
