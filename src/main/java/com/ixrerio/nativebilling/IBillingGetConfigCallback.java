/*
 * Delivers billing configuration as JSON text, or an integer error code on failure.
 */
package com.ixrerio.nativebilling;

public interface IBillingGetConfigCallback {

    void onSuccess(String text);
    void onError(int code);
}
