/*
 * Drives the billing calls end to end. init and setup move the state to STATE_READY. Goods
 * details, inventory query, buy and consume then each answer through the AppBilling_CallFromCpp
 * channel. Each helper below insists that exactly one callback arrived, with the expected
 * func_name. Calls made out of order are turned away at once.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingServiceStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Good enough to get through init, but the signed purchase in buyBackedOutOrUnverifiedFails
	 * does not verify against it.
	 */
	private static final String INIT_ARGS = "{\"public_key\":\"bm90LWEta2V5\",\"is_debug_logging\":true}";
	/**
	 * request_code 10001 is the code the buy screen is launched with, and a result must carry it
	 * to be claimed.
	 */
	private static final String BUY_ARGS = "{\"sku_name\":\"coins_100\",\"item_type\":\"inapp\",\"request_code\":10001,\"order_id\":\"o-1\"}";
	private Host host;

	@Before
	public void launch() {
		host = new Host(true);
	}

	@After
	public void destroy() {
		host.destroy();
	}

	private JSONObject callback(String funcName) throws Exception {
		// Fails unless the one callback on the channel has this func_name, and returns its
		// func_args.
		JSONObject callback = Host.onlyCallback("AppBilling_CallFromCpp");
		assertEquals(funcName, callback.getString("func_name"));
		return callback.getJSONObject("func_args");
	}

	private String state() throws Exception {
		return new JSONObject(host.call("get_state", null)).getString("result");
	}

	/**
	 * Every other billing call needs this order: init, then setup, each confirmed by its callback
	 * before the next.
	 */
	private void ready() throws Exception {
		host.call("init", INIT_ARGS);
		assertEquals("success", callback("on_init_finished").getString("status"));
		host.call("setup", null);
		assertEquals("success", callback("on_setup_finished").getString("status"));
		assertEquals("STATE_READY", state());
	}

	@Test
	public void initSetupAndUninit() throws Exception {
		ready();
		host.call("uninit", null);
		assertEquals("success", callback("on_uninit_finished").getString("status"));
		assertEquals("STATE_ACTIVITY_CREATED", state());
	}

	@Test
	public void setupFailsWhenBillingCannotBeBound() throws Exception {
		// With the bind action refused, bindService returns false, so setup reports billing
		// unavailable and the state stays at STATE_INIT.
		shadowOf(host.app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		host.call("init", INIT_ARGS);
		callback("on_init_finished");
		host.call("setup", null);
		assertEquals("failed", callback("on_setup_finished").getString("status"));
		assertEquals("STATE_INIT", state());
	}

	@Test
	public void goodsDetailsOnlyForTheStoresSkus() throws Exception {
		ready();
		// Of the two skus asked for, only coins_100 comes back, since getSkuDetails leaves out
		// skus the store does not know.
		host.call("get_goods_details", "{\"tGoodsList\":[\"coins_100\",\"no_such_sku\"]}");
		JSONArray details = callback("on_query_goods_finished").getJSONArray("result");
		assertEquals(1, details.length());
		assertEquals("coins_100", details.getJSONObject(0).getString("sku"));
		assertEquals("$0.99", details.getJSONObject(0).getString("price"));

		// Without tGoodsList the call fails at once rather than through a callback.
		assertEquals("failed", new JSONObject(host.call("get_goods_details", "{}")).getString("status"));
	}

	@Test
	public void queryFindsNothingOwned() throws Exception {
		ready();
		// Owning nothing is still a success, with an empty result list.
		host.call("query", null);
		JSONObject query = callback("on_query_finished");
		assertEquals("success", query.getString("status"));
		assertEquals(0, query.getJSONArray("result").length());
	}

	@Test
	public void buyBackedOutOrUnverifiedFails() throws Exception {
		ready();
		host.call("buy", BUY_ARGS);
		// The buy screen is launched with the request code taken from the args.
		assertEquals(10001, shadowOf(host.activity).getLastIntentSenderRequest().requestCode);
		Intent purchaseScreen = shadowOf(host.app).getNextStartedActivity();
		assertEquals(InAppBillingServiceStub.PURCHASE_ACTION, purchaseScreen.getAction());
		assertEquals("coins_100", purchaseScreen.getStringExtra("sku"));
		// A cancelled screen takes handleActivityResult's user-cancelled branch.
		shadowOf(host.activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
		host.settle();
		assertEquals("failed", callback("on_buy_finished").getString("status"));

		host.call("buy", BUY_ARGS);
		// Response 0 plus both fields gets past every null check, so the failure can only come
		// from signature verification.
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins_100\",\"purchaseToken\":\"t-1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "bm90LWEtc2lnbmF0dXJl");
		shadowOf(host.activity).callOnActivityResult(10001, Activity.RESULT_OK, paid);
		host.settle();
		JSONObject buy = callback("on_buy_finished");
		assertEquals("failed", buy.getString("status"));
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, buy.getJSONObject("result").getInt("response"));
	}

	@Test
	public void consumeOfWhatIsNotOwnedFails() throws Exception {
		ready();
		// json_info holds the purchase JSON as an escaped string; the service's consume code, 8
		// here, is passed through unchanged as result.response.
		host.call("consume", "{\"item_type\":\"inapp\",\"json_info\":\"{\\\"productId\\\":\\\"coins_100\\\",\\\"purchaseToken\\\":\\\"t-1\\\"}\",\"signature\":\"c2ln\"}");
		JSONObject consume = callback("on_consume_finished");
		assertEquals("failed", consume.getString("status"));
		assertEquals(8, consume.getJSONObject("result").getInt("response"));
	}

	@Test
	public void stateRules() throws Exception {
		// Out-of-order calls fail at once with state_error: setup before init, a second init, and
		// buy before setup.
		assertEquals("state_error", new JSONObject(host.call("setup", null)).getString("status"));
		host.call("init", INIT_ARGS);
		callback("on_init_finished");
		assertEquals("state_error", new JSONObject(host.call("init", INIT_ARGS)).getString("status"));
		assertEquals("state_error", new JSONObject(host.call("buy", BUY_ARGS)).getString("status"));
	}
}
