/* Stand-in for the Play Billing library and the store behind it (not rebuilt here); see README. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store's side: one catalogue, the owned purchases (bought, not consumed) and every purchase
 * made, kept for the process as the store on a device keeps them. It answers unpaid unless a test
 * calls setPaid(true).
 */
public final class PlayStore {
    private static final Map<String, ProductDetails> catalogue = new HashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean paid;

    private PlayStore() {
    }

    public static void addProduct(String productId, String name, String description, long priceAmountMicros, String currencyCode) {
        catalogue.put(productId, new ProductDetails(productId, name, description, priceAmountMicros, currencyCode));
    }

    /** Whether the player pays at the end of a billing flow; only tests set it. */
    public static void setPaid(boolean paid) {
        PlayStore.paid = paid;
    }

    static ProductDetails find(String productId) {
        return catalogue.get(productId);
    }

    /** Runs a billing flow for productId; a purchase made is added to bought. */
    static BillingResult buy(String productId, String packageName, List<Purchase> bought) {
        if (!paid) {
            return new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled");
        }
        if (owned.containsKey(productId)) {
            return new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
        }
        try {
            // Purchases here are never pending and carry an empty signature; the store can leave a
            // purchase pending and signs each one.
            Purchase purchase = new Purchase(new JSONObject()
                    .put("orderId", "GPA.STAND-IN." + (purchases.size() + 1))
                    .put("packageName", packageName)
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 1)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("developerPayload", "")
                    .toString(), "");
            owned.put(productId, purchase);
            purchases.add(purchase);
            bought.add(purchase);
            return new BillingResult(BillingClient.BillingResponseCode.OK, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean consume(String purchaseToken) {
        return owned.values().removeIf(p -> p.getPurchaseToken().equals(purchaseToken));
    }

    static List<Purchase> owned() {
        return new ArrayList<>(owned.values());
    }

    /** The newest purchase of each product, consumed ones included. */
    static List<PurchaseHistoryRecord> history() {
        Map<String, PurchaseHistoryRecord> newest = new LinkedHashMap<>();
        for (Purchase p : purchases) {
            newest.put(p.getProducts().get(0), new PurchaseHistoryRecord(p));
        }
        return new ArrayList<>(newest.values());
    }
}
