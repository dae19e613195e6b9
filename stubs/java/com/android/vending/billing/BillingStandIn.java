// Stand-in for the in-app billing service: not the real Google Play billing. It never charges and never
// reports a purchase by itself; only a test's own call to setFullVersionBought marks the full version bought.
package com.android.vending.billing;

/**
 * Answers whether the full version was bought. Starts as not bought.
 */
public final class BillingStandIn {

    private static volatile boolean sFullVersionBought = false;

    private BillingStandIn() {
    }

    public static boolean isFullVersionBought() {
        return sFullVersionBought;
    }

    /**
     * Asks to buy the full version. The stand-in has no payment behind it: the purchase stays unpaid,
     * nothing changes and false is returned.
     */
    public static boolean buyFullVersion() {
        return false;
    }

    /**
     * For tests only: sets what isFullVersionBought reports.
     */
    public static void setFullVersionBought(boolean bought) {
        sFullVersionBought = bought;
    }
}
