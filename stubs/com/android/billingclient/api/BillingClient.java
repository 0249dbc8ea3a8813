/* Stand-in for the Play Billing library and the store behind it (not rebuilt here); see README. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A client of PlayStore bound to one context and purchases listener. Listeners are called
 * synchronously, on the calling thread; before startConnection every call answers
 * SERVICE_DISCONNECTED.
 */
public final class BillingClient {
    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Always answers OK and never calls onBillingServiceDisconnected, unlike the library, whose
     * setup can fail and which reports a lost connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(ok());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!connected) {
            responseListener.onProductDetailsResponse(disconnected(), Collections.emptyList());
            return;
        }
        Set<String> ids = new LinkedHashSet<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            ids.add(product.getProductId());
        }
        List<ProductDetails> found = new ArrayList<>();
        for (String id : ids) {
            ProductDetails details = PlayStore.find(id);
            if (details != null) {
                found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(ok(), found);
    }

    /** Reports the flow's outcome to the purchases listener, then answers that it launched. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        List<Purchase> bought = new ArrayList<>();
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        BillingResult outcome = PlayStore.buy(productId, context.getPackageName(), bought);
        listener.onPurchasesUpdated(outcome, bought.isEmpty() ? null : bought);
        return ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        if (!connected) {
            responseListener.onConsumeResponse(disconnected(), token);
        } else if (PlayStore.consume(token)) {
            responseListener.onConsumeResponse(ok(), token);
        } else {
            responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), token);
        }
    }

    /**
     * The params are ignored and every owned purchase is returned, whereas the library returns
     * only purchases of the requested product type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(connected ? ok() : disconnected(),
                connected ? PlayStore.owned() : Collections.emptyList());
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(connected ? ok() : disconnected(),
                connected ? PlayStore.history() : Collections.emptyList());
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener responseListener) {
        if (!connected) {
            responseListener.onBillingConfigResponse(disconnected(), null);
            return;
        }
        // Reads the device locale's country, whereas the library reports the country of the user's
        // Play account.
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        responseListener.onBillingConfigResponse(ok(), new BillingConfig(country));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a null listener, which the library's build rejects.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface PurchaseHistoryResponseListener {
        void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
    }

    public interface BillingConfigResponseListener {
        void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
    }
}
