/*
 * Connects the Cocos2d-x game activity to its Java-side services. onCreate sets up the billing and
 * Facebook helpers and creates the expansion-file downloader stub. onStart and onStop connect and
 * disconnect that stub, and onDestroy tears the helpers down. Activity results go first to MyCard
 * by request code, then to billing, and in every non-MyCard case on to Facebook. The latest
 * download state is kept as JSON, and MyCard outcomes go to native code as JSON through
 * AppBillingHelper.commonCallback.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.mycard.pay.MyCardPay;

import org.cocos2dx.expansion.downloader.SHJDownloaderService;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity: sets up the billing and Facebook helpers, is the expansion downloader's
 * client, and hands activity results to billing, MyCard and Facebook.
 */
public class AppActivity extends Cocos2dxActivity implements IDownloaderClient {
	private static final String TAG = "cocos";

	/**
	 * Created in onCreate and connected only between onStart and onStop, so it is set in every
	 * lifecycle method that uses it.
	 */
	private IStub mDownloaderClientStub = null;
	/**
	 * Null until the downloader service connects; getDownloadService hands out whatever is here,
	 * so callers must allow for null.
	 */
	private IDownloaderService mRemoteService = null;
	private JSONObject mDownloadStatus = null;

	public static native void nativeCommonCallToCpp(String funcName, String args);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppBillingHelper.onMainActivityCreate(this);
		FacebookHelper.onMainActivityCreate(this);
		// Must run before onStart, which calls connect on this stub.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SHJDownloaderService.class);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mDownloaderClientStub.connect(this);
	}

	@Override
	protected void onStop() {
		mDownloaderClientStub.disconnect(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		AppBillingHelper.onMainActivityDestroy();
		FacebookHelper.onMainActivityDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MyCard results stop here, so neither billing nor Facebook sees them.
		if (requestCode == MyCardPay.REQUEST_CODE) {
			onMycardPayResult(resultCode, data);
			return;
		}
		// The base activity only sees results that billing did not claim, while Facebook is told
		// of every non-MyCard result either way.
		if (!AppBillingHelper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		FacebookHelper.onActivityResult(requestCode, resultCode, data);
	}

	// <downloader client>
	@Override
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Registers this activity's messenger so the service sends its progress and state changes
		// back here.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		try {
			// Each change replaces the whole object, so only the latest state is kept; a change to
			// 4 leaves {"state":4}.
			mDownloadStatus = new JSONObject().put("state", newState);
		}
		catch (JSONException ex) {
			Log.e(TAG, "onDownloadStateChanged:" + ex.getMessage());
		}
	}

	public IDownloaderService getDownloadService() {
		return mRemoteService;
	}

	/** {"state": <last download state>}, or null before the service reported any. */
	public JSONObject getDownloadStatus() {
		return mDownloadStatus;
	}
	// </downloader client>

	// <mycard>
	public void mycardPayRequest(String authcode, boolean sandbox) {
		MyCardPay.startPayActivityForResult(this, authcode, sandbox);
	}

	private void onMycardPayResult(int resultCode, Intent data) {
		// What the pay screen returned; a payment counts only with RESULT_OK and a pay result.
		String payResult = data == null ? null : data.getStringExtra(MyCardPay.EXTRA_PAY_RESULT);
		try {
			JSONObject ret = new JSONObject();
			// Cancelling with no data gives status "failed" and no result key, since put with a
			// null value removes the key.
			ret.put("status", resultCode == RESULT_OK && payResult != null ? "success" : "failed");
			ret.put("result", payResult);
			AppBillingHelper.commonCallback("on_mycard_pay_finished", ret);
		}
		catch (JSONException ex) {
			Log.e(TAG, "onMycardPayResult:" + ex.getMessage());
		}
	}
	// </mycard>
}
