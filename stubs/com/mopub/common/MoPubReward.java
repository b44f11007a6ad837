// Stand-in for the MoPub SDK's MoPubReward (the SDK is not on this machine): the reward a completed
// rewarded video reports (the blank videos here give label "" and amount 0).
package com.mopub.common;

/**
 * No getLabel() or getAmount() here, unlike MoPub's.
 */
public class MoPubReward {
    private final String label;
    private final int amount;

    public MoPubReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return amount + " " + label;
    }
}
