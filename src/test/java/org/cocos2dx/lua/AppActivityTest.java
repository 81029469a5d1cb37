/*
 * Runs the activity under Robolectric and drives it through host.call, which returns the call's
 * JSON answer as a string. The tests cover lifecycle state, package and storage facts, malformed
 * calls and the MyCard round trip. Each test starts with a freshly launched host and destroys it
 * afterward. Native callbacks are read through ShadowCocos2dxNative and Host.onlyCallback.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import com.mycard.pay.MyCardPay;

import org.cocos2dx.lib.ShadowCocos2dxNative;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private Host host;

	@Before
	public void launch() {
		host = new Host(true);
	}

	@After
	public void destroy() {
		host.destroy();
	}

	@Test
	public void launchSetsUpHelpersAndDestroyDropsLaterResults() throws Exception {
		assertEquals("STATE_ACTIVITY_CREATED", new JSONObject(host.call("get_state", null)).getString("result"));
		host.call("Facebook", "{\"strFuncName\":\"Login\",\"tArgs\":{}}");
		IntentForResult login = shadowOf(host.activity).getNextStartedActivityForResult();

		// A login result that arrives after destroy must reach no native callback, and billing's
		// state must be back to invalid.
		host.destroy();
		host.activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(ShadowCocos2dxNative.takeCalls().isEmpty());
		// Calls AppBillingHelper directly because the host is already destroyed.
		assertEquals("STATE_INVALID", new JSONObject(AppBillingHelper.commonCall("get_state", null)).getString("result"));
	}

	@Test
	public void appFacts() throws Exception {
		JSONObject info = new JSONObject(host.call("get_package_info", null)).getJSONObject("result");
		assertEquals("org.cocos2dx.lua", info.getString("package_name"));
		assertEquals(1, info.getInt("version_code"));
		assertEquals("1.0", info.getString("version_name"));
		assertEquals("{\"status\":\"success\",\"result\":\"org.cocos2dx.lua\"}", host.call("get_package_name", null));
		assertEquals("{\"status\":\"success\"}", host.call("can_begin_init", null));

		// The storage state is switched between calls so both answers are seen; when storage is
		// not mounted, status is "false" and the result names the state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		JSONObject mounted = new JSONObject(host.call("get_external_storage_dir", null));
		assertEquals("success", mounted.getString("status"));
		assertEquals(Environment.getExternalStorageDirectory().toString(), mounted.getString("result"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("{\"status\":\"false\",\"result\":\"removed\"}", host.call("get_external_storage_dir", null));
	}

	@Test
	public void badCalls() throws Exception {
		assertEquals("unknown_func", new JSONObject(host.call("no_such_func", "{}")).getString("status"));
		assertEquals("arg_json_error", new JSONObject(host.call("get_state", "{not json")).getString("status"));
		// init with only public_key fails with json_exception_error, while BillingTest's args,
		// which add is_debug_logging, succeed.
		assertEquals("json_exception_error", new JSONObject(host.call("init", "{\"public_key\":\"k\"}")).getString("status"));
	}

	@Test
	public void mycardPayCarriesAuthcodeAndBackingOutFails() throws Exception {
		assertEquals("{\"status\":\"success\"}", host.call("mycard_pay_request", "{\"authcode\":\"auth-1\",\"sandbox\":true}"));
		IntentForResult pay = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(MyCardPay.REQUEST_CODE, pay.requestCode);
		assertEquals("auth-1", pay.intent.getStringExtra(MyCardPay.EXTRA_AUTHCODE));
		assertTrue(pay.intent.getBooleanExtra(MyCardPay.EXTRA_SANDBOX, false));

		// Backing out gives RESULT_CANCELED with no data, which onMycardPayResult reports as
		// failed.
		shadowOf(host.activity).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
		host.settle();
		JSONObject callback = Host.onlyCallback("AppBilling_CallFromCpp");
		assertEquals("on_mycard_pay_finished", callback.getString("func_name"));
		assertEquals("failed", callback.getJSONObject("func_args").getString("status"));
	}
}
