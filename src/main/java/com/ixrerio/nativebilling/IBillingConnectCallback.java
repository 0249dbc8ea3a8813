/*
 * Reports whether a billing connection attempt succeeded, failed, or later dropped.
 */
package com.ixrerio.nativebilling;

public interface IBillingConnectCallback {
    void onSuccess();
    void onError(int code);
    void onDisconnected();
}
