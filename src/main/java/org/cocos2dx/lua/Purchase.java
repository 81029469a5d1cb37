/*
 * Parses one purchase JSON into its sku and token, and keeps the raw JSON and signature so they
 * can be verified or passed on.
 */
package org.cocos2dx.lua;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play's billing service describes it in its purchase JSON, with the
 * signature that came with it.
 */
public class Purchase {
	private final String mItemType;
	private final String mSku;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		// Malformed JSON throws JSONException here, which IabHelper reports as a bad response.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mSku = o.optString("productId");
		// A "token" field wins, with "purchaseToken" as the fallback; with neither, the token is
		// empty, and consumeAsync then fails without calling the service.
		mToken = o.optString("token", o.optString("purchaseToken"));
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
