/*
 * Delivers the purchase-flow launch result as text, or an integer error code.
 */
package com.ixrerio.nativebilling;

public interface IBillingProcessCallback {
    void onSuccess(String text);
    void onError(int code);
}
