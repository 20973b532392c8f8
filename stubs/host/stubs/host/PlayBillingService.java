// Stand-in for the Play Store app's in-app billing service (IInAppBillingService, version 3) and its purchase screen:
// a catalogue that tests fill, nothing owned, and a purchase screen that cancels, until a test sets it paid with a
// KeyPair it made: a purchase then completes with purchase data signed (SHA1withRSA) by that key.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/**
 * Everything lives in this object's memory, and only the item type inapp is served, whereas Google
 * Play also serves subscriptions and keeps purchases on its servers.
 */
public class PlayBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ACTION_PURCHASE = "stubs.host.PlayBillingService.PURCHASE";

    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<>();   // sku -> SKU details json
    private final Map<String, String[]> owned = new LinkedHashMap<>();     // sku -> {purchase data, signature}
    private KeyPair paidKey = null;
    private int buyRequests = 0;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    /** Adds a product to the catalogue; its price shows in the device's locale. */
    public void addProduct(String sku, String title, String description, long priceMicros, String currencyCode) throws JSONException {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        JSONObject details = new JSONObject()
                .put("productId", sku)
                .put("type", ITEM_TYPE_INAPP)
                .put("price", format.format(priceMicros / 1000000.0))
                .put("price_amount_micros", priceMicros)
                .put("price_currency_code", currencyCode)
                .put("title", title)
                .put("description", description);
        catalogue.put(sku, details.toString());
    }

    /** For tests only: purchases complete, signed with the key pair's private key; null sets it unpaid again. */
    public void setPaid(KeyPair signingKey) {
        paidKey = signingKey;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions (type subs) get RESULT_BILLING_UNAVAILABLE here, where Google Play
        // supports them.
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || !ITEM_TYPE_INAPP.equals(type)) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * The developerPayload is ignored and never reaches the purchase data, unlike Google Play,
     * which hands it back there.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!catalogue.containsKey(sku) || !ITEM_TYPE_INAPP.equals(type)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return answer;
        }
        Intent purchaseScreen = new Intent(ACTION_PURCHASE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("packageName", packageName)
                .putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++buyRequests, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * The continuationToken is ignored and every owned item comes back in one page, with no
     * INAPP_PURCHASE_ITEM_LIST of SKUs, which Google Play includes.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            for (String[] item : owned.values()) {
                data.add(item[0]);
                signatures.add(item[1]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = owned.values().iterator(); it.hasNext(); ) {
            try {
                if (new JSONObject(it.next()[0]).getString("purchaseToken").equals(purchaseToken)) {
                    it.remove();
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * The purchase screen closing: answers the buy intent the activity started last
     * (startIntentSenderForResult) through its onActivityResult. Unpaid, the user cancels; paid, the
     * item is owned and its purchase data comes back signed with the test's key.
     */
    public void answerPurchaseScreen(Activity activity) throws JSONException, GeneralSecurityException {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent purchaseScreen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Intent result = new Intent();
        if (paidKey == null) {
            result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, result);
            return;
        }

        String sku = purchaseScreen.getStringExtra("sku");
        // This purchase data has no purchaseTime, purchaseState or developerPayload fields, which
        // Google Play's purchase data carries.
        String purchaseData = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", purchaseScreen.getStringExtra("packageName"))
                .put("productId", sku)
                .put("purchaseToken", UUID.randomUUID().toString())
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(paidKey.getPrivate());
        signer.update(purchaseData.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        owned.put(sku, new String[] {purchaseData, signature});

        result.putExtra("RESPONSE_CODE", RESULT_OK);
        result.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        result.putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
    }
}
