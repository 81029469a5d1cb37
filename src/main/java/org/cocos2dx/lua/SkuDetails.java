/*
 * Parses one sku-details JSON string into its fields, keeping the raw string as well.
 */
package org.cocos2dx.lua;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one SKU, as its getSkuDetails JSON gives them.
 */
public class SkuDetails {
	private final String mItemType;
	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;
	private final String mJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		// itemType is what the caller queried for, while mType is whatever the JSON itself says.
		mItemType = itemType;
		// optString gives an empty string for a missing field, so no field is ever null;
		// {"productId":"coins_100"} leaves price, title and the rest empty.
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mJson = jsonSkuDetails;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getJson() {
		return mJson;
	}
}
