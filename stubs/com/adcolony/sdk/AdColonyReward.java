/* Stand-in for the AdColony SDK's reward, which is not served: the stand-in's ads always reward. */
package com.adcolony.sdk;

public class AdColonyReward {
    public boolean success() {
        return true;
    }
}
