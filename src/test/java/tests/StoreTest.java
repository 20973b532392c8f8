/*
 * Tests the in-app purchase code on two paths: UbiStore over a Play billing service bound through
 * Robolectric, and UbiAmazonObserver over the Amazon PurchasingService class. The Engine shadow
 * turns the native store callbacks into lines in calls and answers consumability from the
 * consumables set. It also keeps the last pending transaction's signature argument in user, which
 * the Amazon tests pass back as the user id. setUp clears the recorded state and several static
 * inventories, adds two products to the billing service, and initialises UbiStore with a fresh RSA
 * public key.
 */
package tests;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.UbiAmazonObserver;
import org.calranor.UbiGoogleObserver;
import org.calranor.UbiStore;
import org.calranor.StoreCommon.UbiIABSkuDetails;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigDecimal;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.host.PlayBillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UbiStore as the engine calls it, on the Play billing service's stand-in, and UbiAmazonObserver on Amazon's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreTest.Engine.class)
public class StoreTest {
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Skus the engine reports as consumable. A consumable purchase is consumed after
     * OnFinishForConsuming, so it is no longer owned and can be bought again.
     */
    static final Set<String> consumables = new HashSet<>();
    /**
     * Set from the signature argument of onAddPendingTransaction; the Amazon tests reuse it as the
     * user id in later responses.
     */
    static String user;

    @Implements(UbiStore.class)
    public static class Engine {
        @Implementation protected static void onBuyFeatureComplete() { calls.add("complete"); }
        @Implementation protected static void onBuyFeatureFailed() { calls.add("failed"); }
        @Implementation protected static void onFinishAsyncOperation(boolean ok) { calls.add("finish " + ok); }
        @Implementation protected static boolean isProductConsumable(String sku) { return consumables.contains(sku); }
        @Implementation protected static void setProductDetails(String sku, String price, String symbol, String code, float value, float local, boolean c) {
            calls.add(sku + " " + price + " " + symbol + " " + code + " " + value + " " + local);
        }
        @Implementation protected static void onAddPendingTransaction(String key, String order, String data, String signature) {
            calls.add("pending " + key);
            user = signature;
        }
    }

    private Activity game;
    private PlayBillingService billing;
    private KeyPair keys;
    private UbiStore store;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        consumables.clear();
        Host.newProcess();
        // These statics outlive a test, so they are cleared first. s_purchasesSucceed set to false
        // makes Amazon purchases fail until a test turns it on.
        Host.setStatic(UbiGoogleObserver.class, "s_IABPurchaseInventory", null);
        Host.setStatic(UbiGoogleObserver.class, "s_SkusToGetDetails", null);
        Host.setStatic(UbiAmazonObserver.class, "s_SkusToGetDetails", null);
        Host.setStatic(PurchasingService.class, "s_purchasesSucceed", false);
        game = Robolectric.buildActivity(iStarNativeActivity.class).setup().get();
        billing = new PlayBillingService(game);
        // Prices are given in micros: 990000 is 0.99 and 4990000 is 4.99 USD, as
        // productDetailsAndPrices expects.
        billing.addProduct("gems", "Gems", "100 gems", 990000, "USD");
        billing.addProduct("ship", "Ship", "A ship", 4990000, "USD");
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        store = new UbiStore();
        // Initialise receives the Base64 of the X.509-encoded public key, the form key() produces.
        store.Initialise(key(keys));
    }

    private static String key(KeyPair pair) {
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    /**
     * The billing service only becomes bindable after this registration. After that, the skus are
     * queued, initialisation starts, and the wait ends at the first callback.
     */
    private void start(String... skus) throws Exception {
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        for (String sku : skus) store.AddItemToGetDetails(sku);
        store.ProcessAsyncInitialisation();
        Host.waitFor(() -> !calls.isEmpty());
    }

    /**
     * Starts the purchase, then answers the purchase screen the store opened on the game activity.
     */
    private void buy(String sku) throws Exception {
        store.BuyFeature(sku);
        billing.answerPurchaseScreen(game);
    }

    @Test
    public void storeStartQueriesTheInventory() throws Exception {
        // The unknown sku crown among known ones does not spoil initialisation, which still
        // finishes true.
        start("gems", "ship", "crown");
        assertEquals(List.of("finish true"), calls);
    }

    @Test
    public void storeStartFailsWithoutBillingOrKnownSkus() throws Exception {
        // Before the billing service is registered, initialisation records nothing and the price
        // reads "No Price".
        store.AddItemToGetDetails("crown");
        store.ProcessAsyncInitialisation();
        Host.waitFor(() -> true);
        assertEquals(List.of(), calls);
        assertEquals("No Price", store.GetItemPrice("crown"));

        // Once the service is bound but no skus are queued, initialisation finishes false.
        // Queueing a known sku and starting again finishes true.
        start();
        assertEquals(List.of("finish false"), calls);

        store.AddItemToGetDetails("gems");
        store.ProcessAsyncInitialisation();
        Host.waitFor(() -> calls.size() == 2);
        assertEquals("finish true", calls.get(1));
    }

    @Test
    public void productDetailsAndPrices() throws Exception {
        start("gems", "ship", "crown");
        calls.clear();
        store.RequestProductsDetails();
        // Details arrive only for known skus, as sku, price, symbol, code, value and local value;
        // the set compare ignores their order.
        assertEquals(Set.of("gems $0.99 $ USD 0.99 0.99", "ship $4.99 $ USD 4.99 4.99"), new HashSet<>(calls));
        assertEquals("$4.99", store.GetItemPrice("ship"));
        assertEquals("No Price", store.GetItemPrice("crown"));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        start("gems");
        calls.clear();
        store.BuyFeature("gems");
        assertEquals(1, store.GetNumTransactionsInProgess());
        billing.answerPurchaseScreen(game);
        assertEquals(List.of("failed", "finish false"), calls);
        assertEquals(0, store.GetNumTransactionsInProgess());
        assertFalse(store.GetIsItemPurchased("gems"));
    }

    @Test
    public void paidPurchaseCompletesAfterTheServerCheck() throws Exception {
        // With setPaid, purchases are signed by the same pair whose public key the store was
        // initialised with.
        billing.setPaid(keys);
        consumables.add("gems");
        start("gems", "ship");
        calls.clear();
        buy("ship");
        // A paid purchase first only reports a pending transaction. It is owned once
        // OnFinishForConsuming completes it.
        assertEquals(List.of("pending ship"), calls);
        assertFalse(store.GetIsItemPurchased("ship"));
        store.OnFinishForConsuming("ship");
        assertEquals(List.of("pending ship", "complete", "finish true"), calls);
        assertTrue(store.GetIsItemPurchased("ship"));

        calls.clear();
        // The consumable's completion is asynchronous, hence the wait for three calls, and it ends
        // up not owned.
        buy("gems");
        store.OnFinishForConsuming("gems");
        Host.waitFor(() -> calls.size() == 3);
        assertEquals(List.of("pending gems", "complete", "finish true"), calls);
        assertFalse(store.GetIsItemPurchased("gems"));

        // Signing with another pair makes the next purchase fail once answered. BuyFeature itself
        // records nothing, because the consumed gems can be sold again.
        billing.setPaid(KeyPairGenerator.getInstance("RSA").generateKeyPair());
        calls.clear();
        store.BuyFeature("gems");
        assertEquals(List.of(), calls); // consumed: the store sells it again
        billing.answerPurchaseScreen(game);
        assertEquals(List.of("failed", "finish false"), calls);
    }

    @Test
    public void ownedPurchasesCountOnlyWithTheirKey() throws Exception {
        billing.setPaid(keys);
        start("ship");
        buy("ship");
        store.OnFinishForConsuming("ship");
        calls.clear();
        // Buying the ship that is already owned fails at once, and a second OnFinishForConsuming
        // for it fails too.
        store.BuyFeature("ship");
        store.OnFinishForConsuming("ship");
        assertEquals(List.of("failed", "finish false", "failed", "finish false"), calls);

        // Reinitialising with a cleared inventory under each key, the owned ship counts only when
        // the key matches the pair its purchase was signed with.
        for (KeyPair pair : new KeyPair[] {keys, KeyPairGenerator.getInstance("RSA").generateKeyPair()}) {
            Host.setStatic(UbiGoogleObserver.class, "s_IABPurchaseInventory", null);
            calls.clear();
            store.Initialise(key(pair));
            store.ProcessAsyncInitialisation();
            Host.waitFor(() -> !calls.isEmpty());
            assertEquals(pair == keys, store.GetIsItemPurchased("ship"));
        }
    }

    /**
     * Registers a consumable product and an entitled one whose title and description hold quotes
     * and a backslash. It then queues three skus, including the unknown crown, and waits for
     * initialisation to finish.
     */
    private UbiAmazonObserver amazon() throws Exception {
        Price price = new Price(new BigDecimal("0.99"), Currency.getInstance("USD"));
        PurchasingService.addProduct(new Product("gems", ProductType.CONSUMABLE, "Gems", "100 gems", price));
        PurchasingService.addProduct(new Product("ship", ProductType.ENTITLED, "The \"Ship\"", "A ship\\boat", price));
        consumables.add("gems");
        UbiAmazonObserver amazon = new UbiAmazonObserver(game);
        for (String sku : new String[] {"gems", "ship", "crown"}) amazon.AddItemToGetDetails(sku);
        amazon.ProcessAsyncInitialisation();
        Host.waitFor(() -> !calls.isEmpty());
        return amazon;
    }

    @Test
    public void amazonStore() throws Exception {
        UbiAmazonObserver amazon = amazon();
        assertEquals(List.of("finish true"), calls);
        // Amazon prices read as the value followed by the symbol; the unknown crown has none.
        assertEquals("0.99 $", amazon.GetItemPrice("gems"));
        assertEquals("0.99 $", amazon.GetItemPrice("ship"));
        assertEquals("No Price", amazon.GetItemPrice("crown"));
        UbiIABSkuDetails gems = amazon.GetIABInventory().getSkuDetails("gems");
        assertEquals("USD 0.99 true", gems.m_strCurrencyCode + " " + gems.m_fPrice + " " + gems.m_bIsConsumable);

        // With purchases set to succeed, the pending callback carries the order id. A
        // purchase-updates receipt for that id and the recorded user then adds finish true.
        Host.setStatic(PurchasingService.class, "s_purchasesSucceed", true);
        calls.clear();
        amazon.requestPurchase("gems");
        Host.waitFor(() -> !calls.isEmpty());
        String order = calls.get(0).replace("pending ", "");
        Receipt receipt = new Receipt(order, "gems", ProductType.CONSUMABLE, new Date(), null);
        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(), new UserData(user, "US"), List.of(receipt), false,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL));
        assertEquals(List.of("pending " + order, "finish true"), calls);
        // Finishing the order once completes and fulfils it; finishing it again records failed and
        // finish false.
        amazon.OnFinishForConsuming(order);
        amazon.OnFinishForConsuming(order);
        assertEquals(List.of("pending " + order, "finish true", "complete", "finish true", "failed", "finish false"), calls);
        assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillments().get(order));
    }

    @Test
    public void amazonPurchasesThatFail() throws Exception {
        UbiAmazonObserver amazon = amazon();
        calls.clear();
        amazon.requestPurchase("gems");
        amazon.requestPurchase("crown");
        amazon.onPurchaseResponse(new PurchaseResponse(new RequestId(), new UserData(user, "US"), null, PurchaseResponse.RequestStatus.ALREADY_PURCHASED));
        Host.waitFor(() -> calls.size() == 6);
        assertEquals(List.of("failed", "finish false", "failed", "finish false", "failed", "finish false"), calls);
    }

    @Test
    public void amazonReceiptsWaitForResumeAndTheUser() throws Exception {
        UbiAmazonObserver amazon = amazon();
        Host.setStatic(PurchasingService.class, "s_purchasesSucceed", true);
        for (boolean userFails : new boolean[] {false, true}) {
            calls.clear();
            // Between the two activity events a purchase records nothing. After the second, the
            // wait ends at finish true, with two calls when user data arrived and one after a
            // failed user-data response.
            amazon.onHandleActivityEvent(4, game, null, -1, -1);
            amazon.requestPurchase("ship");
            Host.waitFor(() -> true);
            if (userFails) amazon.onUserDataResponse(new UserDataResponse(new RequestId(), null, UserDataResponse.RequestStatus.FAILED));
            assertEquals(List.of(), calls);
            amazon.onHandleActivityEvent(8, game, null, -1, -1);
            Host.waitFor(() -> calls.contains("finish true"));
            assertEquals(userFails ? 1 : 2, calls.size());
        }
    }
}
