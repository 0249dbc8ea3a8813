/*
 * Drives NativeBilling through the calls the game makes and checks the strings its callbacks log,
 * such as "onSuccess text" or "onError code". Before each test the Activity is handed over, Init
 * registers one log for per-call results and a second for purchase updates, and Connect opens the
 * store client. A purchase flow's outcome arrives on the updates log, while Process itself reports
 * only whether the flow launched. PlayStore's paid flag is static, so it is switched off after
 * every test.
 */
package com.ixrerio.nativebilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.PlayStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * NativeBilling joined as the game joins it, against the stand-in store. Both keep static state
 * for the whole run, so each test uses its own product ids.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeBillingTest {
    /**
     * Receives the Init and Connect results and every later per-call result, so last() is the
     * answer to the newest call.
     */
    private final Calls calls = new Calls();
    /**
     * Receives only purchase updates: onError 1 for an unpaid flow, 7 for one already owned, and
     * onSuccess with the purchases JSON for a bought one.
     */
    private final Calls updates = new Calls();
    private final NativeBilling billing = new NativeBilling();

    @Before
    public void joinAsTheGame() {
        // Robolectric builds and resumes a plain Activity, which is handed over before Init, in
        // the game's order.
        NativeBilling.receiveUnityActivity(Robolectric.buildActivity(Activity.class).setup().get());
        billing.Init(calls, updates);
        billing.Connect(calls);
    }

    @After
    public void unpaid() {
        // paid lives in static PlayStore state, so a test that bought would leave every later test
        // paying without this reset.
        PlayStore.setPaid(false);
    }

    @Test
    public void initAndConnectReportSuccess() {
        // Only the two joins have run so far, giving Init's success and then Connect's.
        assertEquals(List.of("onSuccess", "onSuccess"), calls.log);
    }

    @Test
    public void getProductsReturnsCatalogueProductsAndAccumulatesIds() {
        // 1990000 micros is 1.99 in the currency, so the stub formats it as $1.99 in the expected
        // JSON.
        PlayStore.addProduct("shield", "Shield", "Blocks arrows", 1990000, "USD");
        PlayStore.addProduct("sword", "Sword", "Cuts", 2990000, "USD");
        String shield = "{\"productId\":\"shield\",\"name\":\"Shield\",\"productType\":\"inapp\",\"description\":\"Blocks arrows\","
                + "\"formattedPrice\":\"$1.99\",\"microPrice\":1990000,\"currency\":\"USD\",\"title\":\"Shield\"}";

        // An id missing from the catalogue is simply dropped from the answer, which stays
        // onSuccess and holds only shield.
        billing.GetProducts("shield,unlisted", calls);
        assertTrue(calls.last(), calls.last().startsWith("onSuccess ") && calls.last().contains(shield));
        assertFalse(calls.last().contains("unlisted"));

        // The second answer still contains shield, so loaded products accumulate across
        // GetProducts calls instead of being replaced.
        billing.GetProducts("sword", calls);
        assertTrue(calls.last(), calls.last().contains(shield) && calls.last().contains("\"productId\":\"sword\""));
    }

    @Test
    public void processLaunchesOnlyLoadedProducts() {
        load("bow");
        billing.Process("bow", calls);
        // The success text is the launch result's text, Response Code: 0, even though this unpaid
        // flow sends onError 1 to updates.
        assertTrue(calls.last(), calls.last().startsWith("onSuccess Response Code: 0"));

        // A product that never went through GetProducts is refused with 667, which is not one of
        // the store's response codes.
        billing.Process("never_loaded", calls);
        assertEquals("onError 667", calls.last());
    }

    @Test
    public void purchaseUpdatesReportPaidUnpaidAndOwned() throws JSONException {
        load("helmet");
        billing.Process("helmet", calls);
        // paid is off by default, so the store ends the flow with USER_CANCELED, code 1.
        assertEquals("onError 1", updates.last());

        PlayStore.setPaid(true);
        billing.Process("helmet", calls);
        JSONObject purchase = lastPurchase();
        // purchaseState 1 and quantity 1 are the values PlayStore writes into every purchase it
        // makes.
        assertEquals(1, purchase.getInt("purchaseState"));
        assertEquals(1, purchase.getInt("quantity"));
        assertTrue(billing.GetPurchasesResults().contains(purchase.getString("purchaseToken")));

        // Helmet is owned and not consumed, so a further flow gets ITEM_ALREADY_OWNED, code 7.
        billing.Process("helmet", calls);
        assertEquals("onError 7", updates.last());
    }

    @Test
    public void consumePurchaseEndsOwnershipOfKnownTokensOnly() throws JSONException {
        String token = buy("potion");
        // On success the token is echoed back, and the store drops the purchase from owned, so
        // GetPurchases no longer lists it.
        billing.ConsumePurchase(token, calls);
        assertEquals("onSuccess " + token, calls.last());
        billing.GetPurchases(calls);
        assertTrue(calls.last().startsWith("onSuccess {\"purchases\":"));
        assertFalse(calls.last().contains(token));

        // A token the store never issued gives ITEM_NOT_OWNED, code 8.
        billing.ConsumePurchase("unknown-token", calls);
        assertEquals("onError 8", calls.last());
    }

    @Test
    public void getPurchasesListsOwnedPurchases() throws JSONException {
        String token = buy("ring");
        billing.GetPurchases(calls);
        assertTrue(calls.last(), calls.last().contains("\"purchaseToken\":\"" + token + "\""));
    }

    @Test
    public void getPurchaseHistoryListsConsumedPurchases() throws JSONException {
        String token = buy("elixir");
        billing.ConsumePurchase(token, calls);
        // History keeps consumed purchases, one per product, so the consumed elixir still appears
        // with its product list.
        billing.GetPurchaseHistory(calls);
        assertTrue(calls.last(), calls.last().contains("\"purchaseToken\":\"" + token + "\"")
                && calls.last().contains("\"products\":[\"elixir\"]"));
    }

    @Test
    public void getBillingConfigReportsTheLocaleCountry() {
        // Robolectric's default configuration has country US, and the stub reads the country from
        // the context's locale.
        billing.GetBillingConfig(calls);
        assertEquals("onSuccess {\"countryCode\":\"US\"}", calls.last());
    }

    /**
     * The fr-rFR qualifier switches the resource locale, so the stub reports FR.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void getBillingConfigFollowsTheLocale() {
        billing.GetBillingConfig(calls);
        assertEquals("onSuccess {\"countryCode\":\"FR\"}", calls.last());
    }

    @Test
    public void getBillingConfigBeforeConnectReportsTheResponseCode() {
        // A second Init without Connect is expected to leave an unconnected client, which the stub
        // answers with SERVICE_DISCONNECTED, code -1.
        billing.Init(calls, updates);
        billing.GetBillingConfig(calls);
        assertEquals("onError -1", calls.last());
    }

    /**
     * Lists productId at 0.99 USD, using the id as name and description, then loads it so Process
     * will accept it.
     */
    private void load(String productId) {
        PlayStore.addProduct(productId, productId, productId, 990000, "USD");
        billing.GetProducts(productId, calls);
    }

    private String buy(String productId) throws JSONException {
        load(productId);
        PlayStore.setPaid(true);
        billing.Process(productId, calls);
        return lastPurchase().getString("purchaseToken");
    }

    /** The first purchase of the last update the game was sent. */
    private JSONObject lastPurchase() throws JSONException {
        // Strips the onSuccess prefix from the newest update and takes purchases[0], so the last
        // update must have been a success.
        return new JSONObject(updates.last().substring("onSuccess ".length()))
                .getJSONArray("purchases").getJSONObject(0);
    }

    /** What each callback receives, as the game's proxies would see it. */
    static class Calls implements IBillingInitCallback, IBillingUpdateCallback, IBillingConnectCallback,
            IBillingGetProductsCallback, IBillingProcessCallback, IBillingConsumeCallback,
            IBillingGetPurchasesCallback, IBillingGetPurchaseHistoryCallback, IBillingGetConfigCallback {
        final List<String> log = new ArrayList<>();

        public void onSuccess() { log.add("onSuccess"); }

        public void onSuccess(String text) { log.add("onSuccess " + text); }

        public void onError(int code) { log.add("onError " + code); }

        public void onDisconnected() { log.add("onDisconnected"); }

        String last() {
            // Gives an empty string rather than throwing when nothing has been logged yet.
            return log.isEmpty() ? "" : log.get(log.size() - 1);
        }
    }
}
