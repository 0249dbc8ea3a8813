/*
 * Wraps the Play Billing client behind callbacks that receive either a string or an integer code,
 * for a Unity host. receiveUnityActivity stores the activity, Init builds the client with a shared
 * purchase listener, and Connect starts the service connection that the later queries need. Each
 * query method calls the client asynchronously, serializes the result to JSON with JsonWriter, and
 * hands the text to its callback, or passes an integer code on failure. GetProducts caches
 * ProductDetails by product ID so that Process can launch a purchase flow. The outcome of that
 * flow arrives later through the listener and the update callback supplied to Init. All state is
 * static, so every instance shares one client, cache and update callback.
 */
package com.ixrerio.nativebilling;

import android.app.Activity;
import android.util.JsonWriter;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class NativeBilling {

    /**
     * Built in Init and null until then. Query methods called before Init fail inside their try
     * blocks and report 666.
     */
    private static BillingClient billingClient;

    /**
     * Holds the result of the most recent product-details query, written in GetProducts' response
     * handler.
     */
    private static BillingResult billingResult;

    /**
     * Must be set through receiveUnityActivity before Init, which passes it to the client builder,
     * and before Process, which launches the purchase UI on it.
     */
    private static Activity unityActivity;

    /**
     * Product entries for the details query. GetProducts only appends to this list, so each query
     * also carries the IDs added by earlier calls.
     */
    private static List<QueryProductDetailsParams.Product> products = new ArrayList<>();

    /**
     * Purchases delivered by the update listener, appended on every successful update and read by
     * GetPurchasesResults.
     */
    private static List<Purchase> purchaseResults = new ArrayList<>();

    /**
     * Maps product ID to details, filled from each product-details response. Process needs an
     * entry here before it can launch a purchase.
     */
    private static HashMap<String, ProductDetails> productDetails = new HashMap<>();

    /**
     * Receives purchase updates from the shared listener. It is assigned in Init, the only place
     * the listener is attached to a client, so it is set before the listener can run.
     */
    private static IBillingUpdateCallback updateCallback;

    /**
     * Concatenates the toString of each stored purchase with no separator, inside braces. Two
     * purchases give "{" + first + second + "}", and none give "{}".
     */
    public String GetPurchasesResults(){
        return purchaseResults.stream().map(x -> String.valueOf(x)).collect(Collectors.joining("", "{", "}"));
    }

    /**
     * Shared listener for purchase updates, including those from flows started by Process. OK with
     * a non-null list stores the purchases and sends a JSON object holding a purchases array.
     * USER_CANCELED and every other code go to onError with the response code. OK with a null list
     * also lands in the final branch and gives onError(0).
     */
    private static PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            try {
                // Purchases are recorded before serialization, so they stay in purchaseResults
                // even if writing the JSON then fails and 666 is reported.
                purchaseResults.addAll(purchases);

                StringWriter sw = new StringWriter();
                JsonWriter writer = new JsonWriter(sw);

                writer.beginObject().name("purchases").beginArray();
                Log.i("Unity","Billing - purchases, count: " + purchases.size());

                for (Purchase p : purchases) {
                    // purchaseState and quantity are ints, and purchaseTime is in epoch
                    // milliseconds. String fields that are null are written by JsonWriter as JSON
                    // null.
                    writer.beginObject()
                            .name("purchaseToken").value(p.getPurchaseToken())
                            .name("purchaseState").value(p.getPurchaseState())
                            .name("purchaseTime").value(p.getPurchaseTime())
                            .name("developerPayload").value(p.getDeveloperPayload())
                            .name("orderId").value(p.getOrderId())
                            .name("packageName").value(p.getPackageName())
                            .name("originalJSON").value(p.getOriginalJson())
                            .name("quantity").value(p.getQuantity())
                            .name("signature").value(p.getSignature());
                    writer.endObject();
                }

                writer.endArray().endObject();
                Log.i("Unity", "Billing - get products, complete: " + sw.toString());
                updateCallback.onSuccess(sw.toString());
                writer.close();

            } catch (Exception e) {
                Log.e("Unity", "Billing - update error " + e.getMessage());
                // 666 is the code used throughout for any exception caught locally, kept apart
                // from Play Billing response codes.
                updateCallback.onError(666);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i("Unity","Billing Update - code: user canceled");
            updateCallback.onError(billingResult.getResponseCode());
        } else {
            Log.i("Unity","Billing Update - code: " + String.valueOf(billingResult.getResponseCode()));
            updateCallback.onError(billingResult.getResponseCode());
        }
    };

    /**
     * Requires receiveUnityActivity to have run first. Builds a fresh client wired to the shared
     * listener with pending purchases enabled, then reports success synchronously. It does not
     * connect, so Connect must follow before any query. Calling it again replaces the client.
     */
    public void Init(IBillingInitCallback callback, IBillingUpdateCallback updateCallback){

        // Sets the static field through this, so the last Init on any instance wins.
        this.updateCallback = updateCallback;

        billingClient = BillingClient.newBuilder(unityActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        Log.i("Unity","Billing - init complete");
        callback.onSuccess();
    }

    /**
     * Starts the asynchronous connection. onSuccess, or onError with the response code, fires once
     * setup finishes. onDisconnected can fire later on the same callback object, so a caller may
     * see success followed by a disconnect; calling Connect again starts a new connection.
     */
    public void Connect(final IBillingConnectCallback callback){
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.i("Unity", "Billing - connect " + String.valueOf(billingResult.getResponseCode()));
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        callback.onSuccess();
                    } else {
                        callback.onError(billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.i("Unity", "Billing - connect disconnected");
                    callback.onDisconnected();
                }
            });
        } catch (Exception e) {
            // Reached when startConnection throws, for example when Init has not yet built the
            // client.
            Log.i("Unity", "Billing - connect error");
            callback.onError(666);
        }
    }

    /**
     * Takes a comma-separated list of product IDs and queries their details as in-app products.
     * Returns JSON holding a products array, and caches each returned product for Process.
     */
    public void GetProducts(String products, final IBillingGetProductsCallback callback){
        try {
            Log.i("Unity", "Billing - get products"+products);

            // A first comma after index 0 splits the string: "gem_pack,coin_pack" adds two
            // entries, and IDs are not trimmed. A string with no comma, or whose first comma is at
            // index 0, is added unchanged as a single ID.
            if (products.indexOf(",") > 0) {
                Log.i("Unity", "Billing - loading products, list: " + products);
                String[] elements = products.split(",");
                for (String p : elements) {
                    Log.i("Unity", "Billing - add product to loading: " + p);
                    this.products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(p)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }
            } else {
                Log.i("Unity", "Billing - loading one product: " + products);
                    this.products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(products)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
            }

            // The whole accumulated list is sent, not only the IDs from this call.
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(this.products)
                            .build();

            // Results come back in the lambda, which has its own catch. The outer catch covers
            // only building and sending the request.
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        // Assigns the static field, not the lambda parameter of the same name.
                        this.billingResult = billingResult;
                        try {
                            StringWriter sw = new StringWriter();
                            JsonWriter writer = new JsonWriter(sw);

                            writer.beginObject().name("products").beginArray();
                            Log.i("Unity","Billing - loaded products, count: " + productDetailsList.size());

                            for (ProductDetails p : productDetailsList) {
                                writer.beginObject()
                                        .name("productId").value(p.getProductId())
                                        .name("name").value(p.getName())
                                        .name("productType").value(p.getProductType())
                                        .name("description").value(p.getDescription())
                                        .name("formattedPrice").value(Objects.requireNonNull(p.getOneTimePurchaseOfferDetails()).getFormattedPrice())
                                        .name("microPrice").value(p.getOneTimePurchaseOfferDetails().getPriceAmountMicros())
                                        .name("currency").value(p.getOneTimePurchaseOfferDetails().getPriceCurrencyCode())
                                        .name("title").value(p.getTitle());
                                writer.endObject();
                                // Cached only after its JSON entry is written, so a product whose
                                // serialization throws is not cached.
                                this.productDetails.put(p.getProductId(), p);
                            }

                            writer.endArray().endObject();
                            Log.i("Unity", "Billing - get products complete: " + sw.toString());
                            callback.onSuccess(sw.toString());

                            writer.close();

                        } catch (Exception e) {
                            Log.e("Unity", "Billing - get products error: " + e.getMessage());
                            callback.onError(666);
                        }
                    }
            );

        } catch (Exception e) {
            Log.e("Unity", "Billing - get products error: " + e.getMessage());
            callback.onError(666);
        }
    }

    /**
     * Launches the purchase UI for a product cached by GetProducts. An unknown ID gives 667 and a
     * missing client gives 668. Otherwise onSuccess receives the launch result's text whatever its
     * response code. The purchase outcome itself arrives later through the update listener.
     */
    public void Process(String productId, final IBillingProcessCallback callback){
        try {
            if(!this.productDetails.containsKey(productId)){
                Log.e("Unity", "Billing - process error. Where is no product with id: " + productId);
                callback.onError(667);
            }
            else{
                if(this.billingClient == null){
                    Log.e("Unity", "Billing - process error. Billing client not inited");
                    callback.onError(668);
                }
                else{
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            new ArrayList<>();
                    productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // details loaded earlier by GetProducts
                                    .setProductDetails(Objects.requireNonNull(productDetails.get(productId)))
                                    .build()
                    );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    // Launch the billing flow
                    BillingResult billingResult = billingClient.launchBillingFlow(this.unityActivity, billingFlowParams);
                    Log.i("Unity", "Billing - process " + billingResult);
                    callback.onSuccess(billingResult.toString());
                }

            }
        } catch (Exception e) {
            Log.e("Unity", "Billing - process error " + e.getMessage());
            e.printStackTrace();
            callback.onError(666);
        }
    }

    /**
     * Consumes an in-app purchase by token so it can be bought again. On OK the same token is
     * reported back; other codes go to onError.
     */
    public void ConsumePurchase(String token, final IBillingConsumeCallback callback){
        try{
            // Create a new ConsumeParams instance with the purchaseToken.
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();

            // Reports the caller's captured token; the listener's purchaseToken argument is not
            // used.
            ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
                Log.i("Unity", "Billing - consume" + String.valueOf(billingResult.getResponseCode()));
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callback.onSuccess(token);
                }
                else{
                    callback.onError(billingResult.getResponseCode());
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
        }catch(Exception e){
            Log.e("Unity", "Billing - consume error" + e.getMessage());
            callback.onError(666);
        }
    }

    /**
     * Static, so it can be called before any instance exists. It must precede Init and Process.
     */
    public static void receiveUnityActivity(Activity unityActivity){
        NativeBilling.unityActivity = unityActivity;
    }

    /**
     * Queries owned in-app purchases and returns JSON in the same shape as the update listener. It
     * does not add anything to purchaseResults.
     */
    public void GetPurchases(final IBillingGetPurchasesCallback callback){
        try{
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            billingClient.queryPurchasesAsync(params, (billingResult, list) -> {
                try {
                    StringWriter sw = new StringWriter();
                    JsonWriter writer = new JsonWriter(sw);

                    writer.beginObject().name("purchases").beginArray();
                    Log.i("Unity","Billing - purchases, count: " + list.size());

                    for (Purchase p : list) {
                        writer.beginObject()
                                .name("purchaseToken").value(p.getPurchaseToken())
                                .name("purchaseState").value(p.getPurchaseState())
                                .name("purchaseTime").value(p.getPurchaseTime())
                                .name("developerPayload").value(p.getDeveloperPayload())
                                .name("orderId").value(p.getOrderId())
                                .name("packageName").value(p.getPackageName())
                                .name("originalJSON").value(p.getOriginalJson())
                                .name("quantity").value(p.getQuantity())
                                .name("signature").value(p.getSignature());
                        writer.endObject();
                    }

                    writer.endArray().endObject();
                    Log.i("Unity", "Billing - get purchases, complete: " + sw.toString());
                    callback.onSuccess(sw.toString());

                }catch(Exception e) {
                    Log.e("Unity", "Billing - get purchases error " + e.getMessage());
                    callback.onError(666);
                }
            });
        }catch (Exception e){
            Log.e("Unity", "Billing - get purchases error " + e.getMessage());
            callback.onError(666);
        }
    }

    /**
     * Queries in-app purchase history and returns JSON records with token, time, payload, original
     * JSON, quantity, signature and products. Records carry no purchase state, order ID or package
     * name.
     */
    public void GetPurchaseHistory(final IBillingGetPurchaseHistoryCallback callback){
        try
        {
            QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                    QueryPurchaseHistoryParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();

            billingClient.queryPurchaseHistoryAsync(
                    queryPurchaseHistoryParams,
                    (billingResult, purchaseHistoryRecordList) -> {
                        try {
                            StringWriter sw = new StringWriter();
                            JsonWriter writer = new JsonWriter(sw);

                            writer.beginObject().name("purchases").beginArray();

                            for (PurchaseHistoryRecord p : purchaseHistoryRecordList) {
                                writer.beginObject()
                                        .name("purchaseToken").value(p.getPurchaseToken())
                                        .name("purchaseTime").value(p.getPurchaseTime())
                                        .name("developerPayload").value(p.getDeveloperPayload())
                                        .name("originalJSON").value(p.getOriginalJson())
                                        .name("quantity").value(p.getQuantity())
                                        .name("signature").value(p.getSignature());

                                // A record can name several products, so the IDs go into a nested
                                // array, for example "products":["gem_pack"].
                                writer.name("products").beginArray();

                                for (String sku : p.getProducts()) {
                                    writer.value(sku);
                                }
                                writer.endArray();

                                writer.endObject();
                            }

                            writer.endArray().endObject();

                            Log.i("Unity", "Billing - purchase history " + sw.toString());
                            callback.onSuccess(sw.toString());
                        } catch (Exception e) {
                            Log.e("Unity", "Billing - get purchases history error " + e.getMessage());
                            callback.onError(666);
                        }
                    }
            );
        }catch (Exception e){
            Log.e("Unity", "Billing - get purchases history error " + e.getMessage());
            callback.onError(666);
        }
    }

    /**
     * Fetches the billing configuration and returns {"countryCode":...}. A non-OK code, or OK with
     * a null config, goes to onError with the response code, so the latter case reports 0.
     */
    public void GetBillingConfig(IBillingGetConfigCallback callback){
        try {
            GetBillingConfigParams p = GetBillingConfigParams.newBuilder().build();
            billingClient.getBillingConfigAsync(p, (billingResult, billingConfig) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                    try {
                        StringWriter sw = new StringWriter();
                        JsonWriter writer = new JsonWriter(sw);

                        writer.beginObject()
                                .name("countryCode").value(billingConfig.getCountryCode());

                        writer.endObject();
                        Log.i("Unity", "Billing - billing config, complete: " + sw.toString());
                        callback.onSuccess(sw.toString());

                        writer.close();
                    } catch (Exception e) {
                        Log.e("Unity", "Billing - billing config error " + e.getMessage());
                        callback.onError(666);
                    }
                }else{
                    Log.e("Unity", "Billing - billing config error " + String.valueOf(billingResult.getResponseCode()));
                    callback.onError(billingResult.getResponseCode());
                }
            });
        }catch (Exception e){
            Log.e("Unity", "Billing - get billing config error " + e.getMessage());
            callback.onError(666);
        }
    }
}
