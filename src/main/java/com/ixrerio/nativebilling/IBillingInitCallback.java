/*
 * Signals that billing initialization finished, or reports an integer error code.
 */
package com.ixrerio.nativebilling;

public interface IBillingInitCallback {
    void onSuccess();
    void onError(int code);
}
