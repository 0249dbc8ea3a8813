/*
 * Calls each NativeBilling entry point once, in the order the game uses, and prints every callback
 * as a call, outcome and argument line. The catalogue holds two products, and system properties
 * choose which ids to load, which to buy and which token to consume. paid is never switched on, so
 * the purchase flow ends in a cancel on the update callback and no purchase is made. The final
 * line prints GetPurchasesResults, which returns its value instead of using a callback.
 */
package com.ixrerio.nativebilling;

import android.app.Activity;

import com.android.billingclient.api.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Unity game's part (AndroidJavaObject calls and AndroidJavaProxy callbacks)
 * against the Play Billing stand-in, printing each callback. It asserts nothing.
 * Run: mvn -q test -Dtest=UnityHostExample [-Dproducts=gems_100,gems_500] [-Dbuy=gems_100] [-Dtoken=none]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, giving a live Activity to
        // hand over.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Prices are in micros: 990000 is 0.99 USD and 3990000 is 3.99 USD.
        PlayStore.addProduct("gems_100", "100 Gems", "A pouch of 100 gems", 990000, "USD");
        PlayStore.addProduct("gems_500", "500 Gems", "A chest of 500 gems", 3990000, "USD");

        // Handed over before Init, in the same order as the game.
        NativeBilling.receiveUnityActivity(activity);
        NativeBilling billing = new NativeBilling();
        billing.Init(new InitCallback(), new UpdateCallback());
        billing.Connect(new ConnectCallback());
        // Takes comma-separated ids, and ids missing from the catalogue are left out of the
        // answer.
        billing.GetProducts(System.getProperty("products", "gems_100,gems_500"), new GetProductsCallback());
        // Only a product loaded by the call above can be launched, and with paid off the store's
        // cancel reaches UpdateCallback as code 1.
        billing.Process(System.getProperty("buy", "gems_100"), new ProcessCallback());
        billing.GetPurchases(new GetPurchasesCallback());
        billing.GetPurchaseHistory(new GetPurchaseHistoryCallback());
        // The default token none was never issued, so the store answers ITEM_NOT_OWNED, code 8.
        billing.ConsumePurchase(System.getProperty("token", "none"), new ConsumeCallback());
        billing.GetBillingConfig(new GetConfigCallback());
        System.out.println("GetPurchasesResults " + billing.GetPurchasesResults());
    }

    /**
     * Every callback funnels through here, and outcomes without an argument print an empty one.
     */
    static void print(String call, String outcome, Object argument) {
        System.out.println(call + " " + outcome + " " + argument);
    }

    static class InitCallback implements IBillingInitCallback {
        public void onSuccess() { print("Init", "onSuccess", ""); }
        public void onError(int code) { print("Init", "onError", code); }
    }

    static class UpdateCallback implements IBillingUpdateCallback {
        /**
         * Gets the purchases JSON after a paid flow, or a store response code such as 1 for a
         * cancel.
         */
        public void onSuccess(String purchases) { print("Update", "onSuccess", purchases); }
        public void onError(int code) { print("Update", "onError", code); }
    }

    static class ConnectCallback implements IBillingConnectCallback {
        public void onSuccess() { print("Connect", "onSuccess", ""); }
        public void onError(int code) { print("Connect", "onError", code); }
        public void onDisconnected() { print("Connect", "onDisconnected", ""); }
    }

    static class GetProductsCallback implements IBillingGetProductsCallback {
        public void onSuccess(String products) { print("GetProducts", "onSuccess", products); }
        public void onError(int code) { print("GetProducts", "onError", code); }
    }

    static class ProcessCallback implements IBillingProcessCallback {
        public void onSuccess(String text) { print("Process", "onSuccess", text); }
        public void onError(int code) { print("Process", "onError", code); }
    }

    static class GetPurchasesCallback implements IBillingGetPurchasesCallback {
        public void onSuccess(String purchases) { print("GetPurchases", "onSuccess", purchases); }
        public void onError(int code) { print("GetPurchases", "onError", code); }
    }

    static class GetPurchaseHistoryCallback implements IBillingGetPurchaseHistoryCallback {
        public void onSuccess(String text) { print("GetPurchaseHistory", "onSuccess", text); }
        public void onError(int code) { print("GetPurchaseHistory", "onError", code); }
    }

    static class ConsumeCallback implements IBillingConsumeCallback {
        public void onSuccess(String token) { print("ConsumePurchase", "onSuccess", token); }
        public void onError(int code) { print("ConsumePurchase", "onError", code); }
    }

    static class GetConfigCallback implements IBillingGetConfigCallback {
        public void onSuccess(String text) { print("GetBillingConfig", "onSuccess", text); }
        public void onError(int code) { print("GetBillingConfig", "onError", code); }
    }
}
