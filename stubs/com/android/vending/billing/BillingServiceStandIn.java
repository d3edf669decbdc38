// Stand-in for the Play Store's billing service, bound in-process (never takes payment).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private static final String PRO_VERSION = "pro_version";

    private final Context context;
    private final List<String> owned = new ArrayList<String>();

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    // Only a test's own call may use this; a run never does.
    public synchronized void recordPurchaseForTest(String sku) {
        if (!owned.contains(sku)) {
            owned.add(sku);
        }
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                // Only pro_version gets details, with a fixed price and text; the Play Store
                // answers for any id in the app's catalog.
                if (PRO_VERSION.equals(id)) {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("productId", PRO_VERSION);
                        o.put("type", type);
                        o.put("price", "\u20ac1.99");
                        o.put("title", "Pro Version");
                        o.put("description", "Pro Version: every item unlocked, no ads");
                        details.add(o.toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
        // 1 = user canceled: no payment is taken, so the purchase comes back not paid.
        purchase.putExtra("RESPONSE_CODE", 1);
        purchase.putExtra("sku", sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Every recorded sku is listed whatever type is asked, where the Play Store returns only
        // purchases of that type.
        for (String sku : owned) {
            try {
                JSONObject o = new JSONObject();
                o.put("productId", sku);
                o.put("packageName", packageName);
                o.put("purchaseState", 0);
                data.add(o.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            items.add(sku);
            // Each signature is an empty string, where the Play Store signs every purchase's data.
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }
}
