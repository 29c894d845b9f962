/* Stand-in for the AdColony SDK's reward listener, which is not served. */
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
