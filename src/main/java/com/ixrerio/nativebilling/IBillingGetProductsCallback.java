/*
 * Delivers product details as JSON text, or an integer error code.
 */
package com.ixrerio.nativebilling;

public interface IBillingGetProductsCallback {
    void onSuccess(String products);
    void onError(int code);
}
