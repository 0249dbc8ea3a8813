/*
 * Delivers currently owned purchases as JSON text, or an integer error code.
 */
package com.ixrerio.nativebilling;

public interface IBillingGetPurchasesCallback {
    void onSuccess(String purchases);
    void onError(int code);
}
