/* Stand-in for the Play Billing library and the store behind it (not rebuilt here); see README. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
