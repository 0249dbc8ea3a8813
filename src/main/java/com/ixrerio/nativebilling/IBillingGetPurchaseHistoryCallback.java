/*
 * Delivers purchase history records as JSON text, or an integer error code.
 */
package com.ixrerio.nativebilling;

public interface IBillingGetPurchaseHistoryCallback {
    void onSuccess(String text);
    void onError(int code);
}
