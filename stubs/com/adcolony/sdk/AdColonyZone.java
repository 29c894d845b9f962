/* Stand-in for the AdColony SDK's zone, which is not served. */
package com.adcolony.sdk;

public class AdColonyZone {
}
