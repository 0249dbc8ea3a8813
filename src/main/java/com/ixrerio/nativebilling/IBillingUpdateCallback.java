/*
 * Delivers purchase updates as JSON text, or an integer error code.
 */
package com.ixrerio.nativebilling;

public interface IBillingUpdateCallback {
    void onSuccess(String purchases);
    void onError(int code);
}
