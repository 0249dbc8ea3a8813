/*
 * Reports a consumed purchase token, or an integer error code on failure.
 */
package com.ixrerio.nativebilling;

public interface IBillingConsumeCallback {
    void onSuccess(String token);
    void onError(int code);
}
