/* Stand-in for the Play Billing library and the store behind it (not rebuilt here); see README. */
package com.android.billingclient.api;

import java.util.List;

/** The history's view of a purchase the store made. */
public final class PurchaseHistoryRecord {
    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    public String getDeveloperPayload() {
        return purchase.getDeveloperPayload();
    }

    public String getOriginalJson() {
        return purchase.getOriginalJson();
    }

    public int getQuantity() {
        return purchase.getQuantity();
    }

    public String getSignature() {
        return purchase.getSignature();
    }

    public List<String> getProducts() {
        return purchase.getProducts();
    }
}
