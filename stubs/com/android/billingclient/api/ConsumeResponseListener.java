/* Stand-in for the Play Billing library and the store behind it (not rebuilt here); see README. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
