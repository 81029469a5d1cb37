/*
 * Drives the Facebook calls through the common "Facebook" entry, which names the function in
 * strFuncName and passes its arguments in tArgs. Each call launches a screen for a result, the
 * test answers it through the shadow activity, and the outcome is read as one callback on
 * FacebookHelper_OnShareResult or FacebookHelper_OnLoginResult. The tests also check that a login
 * error logs the user out, that shares queued before destroy are dropped, and the error returned
 * when tArgs is missing.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	// A 1x1 PNG.
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
	private Host host;

	@Before
	public void launch() {
		host = new Host(true);
	}

	@After
	public void destroy() {
		host.destroy();
	}

	/**
	 * The call itself always answers success at once; the real outcome comes later as a callback.
	 */
	private IntentForResult facebook(String funcName, String args) throws Exception {
		assertEquals("{\"status\":\"success\"}", host.call("Facebook", "{\"strFuncName\":\"" + funcName + "\",\"tArgs\":" + args + "}"));
		return shadowOf(host.activity).getNextStartedActivityForResult();
	}

	/**
	 * receiveResult goes through AppActivity.onActivityResult, which hands non-MyCard results on
	 * to FacebookHelper.
	 */
	private JSONObject answer(IntentForResult screen, int resultCode, Intent data, String channel) throws Exception {
		shadowOf(host.activity).receiveResult(screen.intent, resultCode, data);
		host.settle();
		return Host.onlyCallback(channel);
	}

	@Test
	public void shareLinkCarriesItsFieldsAndSucceeds() throws Exception {
		IntentForResult share = facebook("ShareLink", "{\"strContentUrl\":\"https://example.com/g\",\"strQuote\":\"Play\",\"tPeopleIds\":[\"1001\"]}");
		assertEquals(ShareDialog.ACTION_SHARE, share.intent.getAction());
		// Share screens use request code 20001, while login uses 20000.
		assertEquals(20001, share.requestCode);
		assertEquals("https://example.com/g", share.intent.getStringExtra("content_url"));
		assertEquals("Play", share.intent.getStringExtra("quote"));
		assertEquals(Arrays.asList("1001"), share.intent.getStringArrayListExtra("people_ids"));
		assertEquals("success", answer(share, Activity.RESULT_OK, null, "FacebookHelper_OnShareResult").getString("status"));
	}

	@Test
	public void sharePhotosCarriesEachPhotoAndBackingOutCancels() throws Exception {
		IntentForResult share = facebook("SharePhotos", "{\"tPhotos\":[{\"strBase64BitmapData\":\"" + PNG + "\"},"
				+ "{\"strImageUrl\":\"https://example.com/p.png\",\"bUserGenerated\":true},{}]}");
		ArrayList<Bundle> photos = share.intent.getParcelableArrayListExtra("photos");
		assertEquals(3, photos.size());
		assertTrue(photos.get(0).containsKey("bitmap"));
		assertEquals("https://example.com/p.png", photos.get(1).getString("image_url"));
		assertTrue(photos.get(1).getBoolean("user_generated"));
		// The empty third entry still carries a bitmap, so a photo with neither data nor url is
		// not dropped.
		assertTrue(photos.get(2).containsKey("bitmap"));
		assertEquals("cancel", answer(share, Activity.RESULT_CANCELED, null, "FacebookHelper_OnShareResult").getString("status"));
	}

	@Test
	public void loginGivesTheTokenAndAnAuthorizationErrorLogsOut() throws Exception {
		IntentForResult login = facebook("Login", "{\"tPermissions\":[\"public_profile\",\"email\"]}");
		assertEquals(20000, login.requestCode);
		assertEquals(Arrays.asList("public_profile", "email"), login.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
		JSONObject ok = answer(login, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "tok-1"), "FacebookHelper_OnLoginResult");
		// On success the payload is exactly the status with the token as result.
		assertEquals("{\"status\":\"success\",\"result\":\"tok-1\"}", ok.toString());

		login = facebook("Login", "{}");
		// A login error reports "error" and also clears the current access token.
		JSONObject error = answer(login, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"), "FacebookHelper_OnLoginResult");
		assertEquals("error", error.getString("status"));
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void sharesQueuedBeforeTheActivityIsDestroyedAreDropped() throws Exception {
		// Called straight on AppBillingHelper; once the host is destroyed no screen may start, so
		// these queued shares must never launch.
		AppBillingHelper.commonCall("Facebook", "{\"strFuncName\":\"ShareLink\",\"tArgs\":{}}");
		AppBillingHelper.commonCall("Facebook", "{\"strFuncName\":\"SharePhotos\",\"tArgs\":{\"tPhotos\":[{}]}}");
		host.destroy();
		assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
	}

	@Test
	public void facebookWithoutArgsIsANullReturn() throws Exception {
		// Leaving out tArgs gives null_ret_error rather than a screen.
		assertEquals("null_ret_error", new JSONObject(host.call("Facebook", "{\"strFuncName\":\"Login\"}")).getString("status"));
	}
}
