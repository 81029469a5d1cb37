/*
 * Keeps no state beyond its fixed catalog, so each call gives the same answer however often it
 * comes; no request reaches Google Play.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service (billing is not rebuilt). It answers unpaid: billing
 * is supported, details come only for the SKUs of its own catalog of two managed products,
 * nothing is owned, a buy gives an intent for its purchase screen, and consuming what it does not
 * hold is refused with ITEM_NOT_OWNED (8). Nothing here ever makes a purchase paid.
 */
public class InAppBillingServiceStub extends IInAppBillingService.Stub
{
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mCatalog = new LinkedHashMap<String, JSONObject>();

    public InAppBillingServiceStub(Context context)
    {
        mContext = context;
        addProduct("coins_100", "$0.99", "100 Coins", "A pouch of 100 coins");
        addProduct("coins_500", "$3.99", "500 Coins", "A chest of 500 coins");
    }

    private void addProduct(String sku, String price, String title, String description)
    {
        try {
            mCatalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("price", price).put("title", title).put("description", description));
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only API 3 with type inapp counts here; Google Play also supports the subs type, which is
     * refused here.
     */
    private static boolean supported(int apiVersion, String type)
    {
        return apiVersion == 3 && "inapp".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        Bundle ret = new Bundle();
        if (!supported(apiVersion, type)) {
            ret.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return ret;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalog.containsKey(sku)) {
                details.add(mCatalog.get(sku).toString());
            }
        }
        ret.putInt("RESPONSE_CODE", RESULT_OK);
        ret.putStringArrayList("DETAILS_LIST", details);
        return ret;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle ret = new Bundle();
        if (!supported(apiVersion, type) || !mCatalog.containsKey(sku)) {
            ret.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return ret;
        }
        Intent purchaseScreen = new Intent(PURCHASE_ACTION).setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("type", type).putExtra("developerPayload", developerPayload);
        ret.putInt("RESPONSE_CODE", RESULT_OK);
        ret.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return ret;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        // Nothing is ever owned: every purchase here stays unpaid.
        Bundle ret = new Bundle();
        ret.putInt("RESPONSE_CODE", supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
        ret.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        ret.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        ret.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return ret;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        // No token is held, since nothing is owned.
        return RESULT_ITEM_NOT_OWNED;
    }
}
