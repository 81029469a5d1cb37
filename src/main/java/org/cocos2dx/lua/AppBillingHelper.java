/*
 * Bridges native game code to in-app billing and a few device and download queries through one
 * JSON string interface. commonCall parses a function name and JSON arguments and dispatches to a
 * handler. Most handlers check the lifecycle state and post work onto the Handler created in
 * onMainActivityCreate, returning an immediate status JSON. The real outcome arrives later through
 * commonCallback or obbDownloadCommonCallback, which send a func_name/func_args JSON to native
 * code on the GL thread. The static string mState orders the calls: activity creation, then init,
 * then setup, which reaches STATE_READY only when the helper's setup succeeds; query, goods
 * details, buy and consume require that state, and onMainActivityDestroy tears it all back down.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBillingHelper {
	private static final String TAG = "cocos";
	/**
	 * Built by init and cleared by uninit, so it is non-null from STATE_INIT through STATE_READY
	 * and null in STATE_INVALID or STATE_ACTIVITY_CREATED.
	 */
	private static IabHelper mHelper = null;
	private static Activity mActivity =  null;
	/**
	 * Created on the thread that runs onMainActivityCreate and cleared on destroy, so it is null
	 * whenever mState is STATE_INVALID.
	 */
	private static Handler mHandler = null;

	// <常量定义>
	//定义为activity一旦onCreate，直到生命周期结束期间都不变的状态
	private static final String STATE_INVALID = "STATE_INVALID";
	private static final String STATE_ACTIVITY_CREATED = "STATE_ACTIVITY_CREATED";
	//定义为helper一旦setup，直到反setup期间不变的状态
	private static final String STATE_INIT = "STATE_INIT";
	/**
	 * Lasts from startSetup until onSetupFinished runs, so a second setup request is rejected
	 * while one is in flight.
	 */
	private static final String STATE_SETTING_UP = "STATE_SETTING_UP";
	/**
	 * Reached only after a successful setup; a failed setup drops back to STATE_INIT so setup can
	 * be retried without init.
	 */
	private static final String STATE_READY = "STATE_READY";
	// <变量定义>
	private static String mState = STATE_INVALID;
	// </变量定义>
	// </常量定义>

	// <基础函数和数据>
	private static final boolean isState(String requireState) {
		// mState is only ever assigned one of the constants above, so the == and != comparisons
		// elsewhere agree with this equals check; keep assigning only these constants.
		return mState.equals(requireState);
	}

	private static final boolean asyncRunOnUiThread(Runnable runnable) {
		// The runnable runs later on the Handler's looper, so the state may change before it
		// executes; that is why each posted runnable checks the state again.
		return mHandler.post(runnable);
	}

	private static final void printStateError(String funcName, String requireState, String comment) {
		Log.e(TAG, "STATE_ERROR, FUNC:" + funcName + " CUR_STATE:" + mState + " REQUIRE_STATE:" + requireState + " COMMENT:" + comment);
	}

	private static final void printState() {
		Log.i(TAG, "AppBilling EnterState:" + mState);
	}

	// </基础函数和数据>

	// <activity的生命周期管理>
	public static final void onMainActivityCreate(Activity activity) {
		Log.i(TAG, "onMainActivityCreate");
		if (!isState(STATE_INVALID)) {
			// A repeated create for the same activity is a no-op and keeps the current helper and
			// state.
			if (activity == mActivity) {
				return;
			}
			printStateError("onMainActivityCreate", STATE_INVALID, "");
			// A different activity replaces the old one: the teardown disposes any helper first,
			// so a helper never outlives the activity it was built with.
			onMainActivityDestroy();
		}
		mHandler = new Handler();//创建与当前线程关联的handler,这里绑定UIThread
		mActivity = activity;
		mState = STATE_ACTIVITY_CREATED;
		printState();
	}

	public static final void onMainActivityDestroy() {
		Log.i(TAG, "onMainActivityDestroy");
		// uninit runs while mActivity is still set, so its on_uninit_finished callback can still
		// reach native code before the activity reference is dropped.
		uninit();
		if (mState != STATE_INVALID) {
			mState = STATE_INVALID;
			mActivity = null;
			mHandler = null;
			printState();
		}
	}
	// </activity的生命周期管理>


	// <util functions>
	private static final JSONObject buildStateErrorRet(String requireState, String actionName) {
		// Example: a buy request in STATE_INIT gives
		// {"status":"state_error","result":{"cur_state":"STATE_INIT","require_state":"STATE_READY","action_name":"asyncBuy","description":"action:asyncBuy
		// require state:STATE_READY, got state:STATE_INIT"}}; null if JSON building throws.
		JSONObject ret = null;
		try{
			ret = new JSONObject();
			ret.put("status", "state_error");
			JSONObject resultObj = new JSONObject();
			resultObj.put("cur_state", mState);
			resultObj.put("require_state", requireState);
			resultObj.put("action_name", actionName);
			resultObj.put("description", String.format("action:%s require state:%s, got state:%s", actionName, requireState, mState));
			ret.put("result", resultObj);
		}
		catch (JSONException ex) {
			Log.e(TAG, "AppBilling, buildStateErrorRet:" + ex.getMessage());
			ret = null;
		}
		
		return ret;
	}

	/**
	 * result is left out when null, so buildCommonRet("success", null) yields just
	 * {"status":"success"}; null is returned only if JSON building throws.
	 */
	private static final JSONObject buildCommonRet(String status, Object result) {
		JSONObject ret = null;
		try {
			ret = new JSONObject();
			ret.put("status", status);
			if (result != null) {
				ret.put("result", result);
			}
		}
		catch (JSONException ex) {
			Log.e(TAG, "AppBilling, buildCommonRet:" + ex.getMessage());
			ret = null;
		}
		return ret;
	}
	// </util functions>

	// <init/setup/uninit>
	private static final JSONObject init(String publicKey, boolean isDebugLogging) {
		// Runs synchronously: it builds the helper for the current activity with the given key and
		// moves to STATE_INIT, without connecting to any service yet; setup does that.
		JSONObject ret = null;
		if (mState != STATE_ACTIVITY_CREATED) {
			ret = buildStateErrorRet(STATE_ACTIVITY_CREATED, "init");
		}
		else {
			Log.d(TAG, "init AppBillingHelper begin");
			mHelper = new IabHelper(mActivity, publicKey);
			mHelper.enableDebugLogging(isDebugLogging);
			mState = STATE_INIT;
			Log.d(TAG, "init AppBillingHelper end");
			ret = buildCommonRet("success", null);
		}
		return ret;
	}

	/**
	 * The state is checked here and again inside init when the runnable runs, so a change in
	 * between reaches native code as a state error under on_init_finished; the immediate success
	 * only means the work was queued.
	 */
	private static final JSONObject asyncInit(final String publicKey, final boolean isDebugLogging) {
		JSONObject ret = null;
		if (mState != STATE_ACTIVITY_CREATED) {
			ret = buildStateErrorRet(STATE_ACTIVITY_CREATED, "asyncInit");
		}
		else {
			asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONObject ret = init(publicKey, isDebugLogging);
					commonCallback("on_init_finished", ret);
				}
			});
			ret = buildCommonRet("success", null);
		}
		return ret;
	}

	/**
	 * Reports a state error asynchronously under funcName; if the JSON cannot be built it only
	 * logs, and no callback is sent.
	 */
	private static final void doStateErrorCallback(String funcName, String requireState, String actionName) {
		JSONObject ret = buildStateErrorRet(requireState, actionName);
		if (ret == null) {
			Log.e(TAG, funcName + " buildStateErrorJsonObject return null, actionName::" + actionName);
			return;
		}
		commonCallback(funcName, ret);
	}

	/**
	 * Example: a failed result gives
	 * {"status":"failed","result":{"response":<code>,"message":<text>,"description":"<actionName>
	 * error <result text>"}}; description is added only on failure, and null is returned on a JSON
	 * error.
	 */
	private static final JSONObject iabResult2JsonObject(IabResult result, String actionName) {
		JSONObject jsonIabResult = null;
		try {
			JSONObject jsonActionResult = new JSONObject();
			jsonActionResult.put("response", result.getResponse());
			jsonActionResult.put("message", result.getMessage());

			jsonIabResult = new JSONObject();
			if (result.isSuccess()) {
				jsonIabResult.put("status", "success");
			}
			else {
				jsonIabResult.put("status", "failed");
				jsonActionResult.put("description", actionName + " error " + result.toString());
			}
			jsonIabResult.put("result", jsonActionResult);
		} 
		catch (JSONException ex) {
			Log.e(TAG, "AppBilling, iabResult2JsonObject JSONException:" + ex.getMessage());
			return null;
		}
		
		return jsonIabResult;
	}

	private static final void onSetupFinished(IabResult result) {
		Log.d(TAG, "Setup IAB helper finished with result:" + result.toString() + " at state:" + mState);

		// If uninit ran while setup was pending, the state is no longer STATE_SETTING_UP; the late
		// result is then reported as a state error and the state is left alone.
		if (!isState(STATE_SETTING_UP)) {
			doStateErrorCallback("on_setup_finished", STATE_SETTING_UP, "onSetupFinished");
			return;
		}
		
		JSONObject jsonIabResult = iabResult2JsonObject(result, "onSetupFinished");
		if (jsonIabResult == null)
		{
			Log.e(TAG, "func:onSetupFinished, jsonIabResult == null");
			return;
		}

		// Success opens the ready-only operations; failure returns to STATE_INIT so native code
		// can call setup again.
		if (result.isSuccess()) {
			mState = STATE_READY;
		}
		else {
			mState = STATE_INIT;
		}

		commonCallback("on_setup_finished", jsonIabResult);
	}

	private static final void startSetup() {
		if (!isState(STATE_INIT)) {
			doStateErrorCallback("on_setup_finished", STATE_INIT, "startSetup");
			return;
		}
		Log.d(TAG, "Setup IAB helper begin.");
		// The state moves before the helper starts, so a setup request that arrives before the
		// listener fires fails the STATE_INIT check.
		mState = STATE_SETTING_UP;
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				onSetupFinished(result);
			}
		});
	}

	/**
	 * Checks STATE_INIT now, and startSetup checks again on the Handler thread; a change in
	 * between is reported through on_setup_finished.
	 */
	private static final JSONObject asyncStartSetup() {
		JSONObject ret = null;
		if (!isState(STATE_INIT)) {
			ret = buildStateErrorRet(STATE_INIT, "asyncStartSetup");
		}
		else {
			asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					startSetup();
				}
			});
			ret = buildCommonRet("success", null);
		}
		return ret;
	}

	/**
	 * Does nothing in STATE_INVALID or STATE_ACTIVITY_CREATED, so repeated calls are harmless.
	 * Otherwise it returns to STATE_ACTIVITY_CREATED, not STATE_INVALID, so init can run again for
	 * the same activity, and it then sends on_uninit_finished.
	 */
	private static final void uninit() {
		if (isState(STATE_INVALID) || isState(STATE_ACTIVITY_CREATED)) {
			return;
		}
		Log.d(TAG, "IAB Helper dispose");
		mState = STATE_ACTIVITY_CREATED;
		mHelper.dispose();
		mHelper = null;
		
		JSONObject ret = buildCommonRet("success", null);
		if (ret == null) {
			Log.e(TAG, "AppBilling, uninit, buildCommonRet null");
			return;
		}
		commonCallback("on_uninit_finished", ret);
	}

	/**
	 * Always answers success, even when there is nothing to dispose; it posts only when a helper
	 * exists, and the posted uninit checks the state again.
	 */
	private static final JSONObject asyncUninit() {
		JSONObject ret = null;
		if (!isState(STATE_INVALID) && !isState(STATE_ACTIVITY_CREATED))
		{
			asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					uninit();
				}
			});
		}
		
		ret = buildCommonRet("success", null);
		
		return ret;
	}
	// </init/setup/uninit>

	// <query>
	public static final JSONObject asyncGetNotCosumedProducts() {
		JSONObject ret = null;
		if (!isState(STATE_READY)) {
			ret = buildStateErrorRet(STATE_READY, "asyncGetNotCosumedProducts");
		}
		else {
			asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isState(STATE_READY)) {
						doStateErrorCallback("on_query_finished", STATE_READY, "UIThreadQuery");
					}
					else {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});
			
			ret = buildCommonRet("success", null);
		}
		return ret;
	}
	// </query>

	// <querygoods>
	public static final JSONObject asyncGetGoodsDetails(JSONObject jsonParams) {
		Log.e("cocos2d", "begin call asyncGetGoodsDetails");
		if (!isState(STATE_READY)) {
			Log.e("cocos2d", "begin call asyncGetGoodsDetails state error");
			return buildStateErrorRet(STATE_READY, "asyncGetGoodsDetails");
		}
		final List<String> skuList = new ArrayList<String>();
		JSONArray argArray;
		try {
			argArray = jsonParams.getJSONArray("tGoodsList");
			for(int i=0; i<argArray.length(); ++i){
				skuList.add(argArray.getString(i));
			}
		} catch (JSONException e) {
			return buildCommonRet("failed", e.toString());
		}

		asyncRunOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e("cocos2d", "uithread call asyncGetGoodsDetails");
				if (!isState(STATE_READY)) {
					Log.e("cocos2d", "uithread call asyncGetGoodsDetails state error");
					doStateErrorCallback("on_query_goods_finished", STATE_READY, "UIThreadQueryProductsList");
					return;
				}
				mHelper.queryInventoryAsync(true, skuList, mGotGoodsInventoryListener);
			}
		});

		return buildCommonRet("success", null);
	}
	// </querygoods>

	// <buy>
	public static final JSONObject asyncBuy(final String skuName, final String itemType, final int requestCode, final String orderId) {
		JSONObject ret = null;
		if (!isState(STATE_READY)) {
			ret = buildStateErrorRet(STATE_READY, "asyncBuy");
		}
		else {
			asyncRunOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (!isState(STATE_READY)) {
						doStateErrorCallback("on_buy_finished", STATE_READY, "UIThreadBuy");
						return;
					}
					// On failure checkService has already sent on_buy_finished and uninitialized,
					// so nothing more is needed here.
					if (checkService("on_buy_finished"))
						mHelper.launchPurchaseFlow(mActivity, skuName, itemType, requestCode, mPurchaseFinishedListener, orderId);
				}
			});
			
			ret = buildCommonRet("success", null);
		}
		return ret;
	}
	// </buy>

	private static final boolean checkService(String callbackFuncName)
	{
		if (mHelper.isDisposed())
		{
			JSONObject ret = buildCommonRet("failed", "mHeper dispsed!`");
			commonCallback(callbackFuncName, ret);
			uninit();
			return false;
		}

		if (!mHelper.isSetupDone())
		{
			JSONObject ret = buildCommonRet("failed", "mHeper not setupdone!`");
			commonCallback(callbackFuncName, ret);
			uninit();
			return false;
		}

		if (!mHelper.isSeviceValid())
		{
			JSONObject ret = buildCommonRet("failed", "mHeper service not valid!");
			commonCallback(callbackFuncName, ret);
			uninit();
			return false;
		}

		return true;
	}

	// <consume>
	public static final JSONObject asyncConsume(final String itemType, final String jsonPurchaseInfo, final String signature) {
		JSONObject ret = null;
		if (!isState(STATE_READY)) {
			ret = buildStateErrorRet(STATE_READY, "asyncConsume");
		}
		else {
			asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isState(STATE_READY)) {
						doStateErrorCallback("on_consume_finished", STATE_READY, "UIThreadConsume");
						return;
					}
					else if (checkService("on_consume_finished"))
					{
						try {
							Purchase p = new Purchase(itemType, jsonPurchaseInfo, signature);
							mHelper.consumeAsync(p, mConsumeFinishedListener);
						}
						catch (JSONException ex) {
							// A purchase that cannot be parsed is only logged here; no
							// on_consume_finished is sent for it.
							Log.e(TAG, "UIThread consume json_error:" + ex.getMessage());
						}
					}
				}
			});
			
			ret = buildCommonRet("success", null);
		}
		return ret;
	}
	// </consume>

	// <activity.onActivityResult>
	public static final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null)
		{
			return false;
		}
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	// </activity.onActivityResult>

	// <callback>
	// Listener that's called when we finish querying the items and subscriptions we own
	static final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.i(TAG, "Query inventory finished with result:" + result.toString());
			if (mActivity == null) {
				Log.w(TAG, "Query inventory finished, but mActivity == null");
				return;
			}
			if (result.isSuccess()) {
				JSONArray jsonPurchaseList = buildJsonPurchaseList(inventory);
				if (jsonPurchaseList == null) {
					return;
				}
				JSONObject ret = buildCommonRet("success", jsonPurchaseList);
				if (ret == null) {
					return;
				}
				commonCallback("on_query_finished", ret);
			}
			else {
				JSONObject jsonIabResult = iabResult2JsonObject(result, "onQueryFinished");
				if (jsonIabResult == null) {
					return;
				}
				JSONObject ret = buildCommonRet("failed", jsonIabResult);
				commonCallback("on_query_finished", ret);
			}
		}
	};
	/**
	 * Same flow as mGotInventoryListener, but it sends product details from buildSkuDetailList
	 * under on_query_goods_finished.
	 */
	static final IabHelper.QueryInventoryFinishedListener mGotGoodsInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.i(TAG, "mGotGoodsInventoryListener finished with result:" + result.toString());
			if (mActivity == null) {
				Log.w(TAG, "Query inventory finished, but mActivity == null");
				return;
			}
			if (result.isSuccess()) {
				JSONArray jsonSkuDetailList = buildSkuDetailList(inventory);
				if (jsonSkuDetailList == null) {
					return;
				}
				JSONObject ret = buildCommonRet("success", jsonSkuDetailList);
				if (ret == null) {
					return;
				}
				commonCallback("on_query_goods_finished", ret);
			}
			else {
				JSONObject jsonIabResult = iabResult2JsonObject(result, "onQueryFinished");
				if (jsonIabResult == null) {
					return;
				}
				JSONObject ret = buildCommonRet("failed", jsonIabResult);
				commonCallback("on_query_goods_finished", ret);
			}
		}
	};

	// Callback for when a consumption is finished
	static final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// status follows result.isSuccess(); item_type, json_info and signature are added only
		// when a purchase object is present.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			try {
				JSONObject jsonResult = new JSONObject();
				if (result.isSuccess()) {
					jsonResult.put("status", "success");
				} else {
					jsonResult.put("status", "failed");
				}
				JSONObject resultObj = new JSONObject();
				resultObj.put("response", result.getResponse());
				resultObj.put("message", result.getMessage());
				if (purchase != null) {
					resultObj.put("item_type", purchase.getItemType());

					resultObj.put("json_info", purchase.getOriginalJson());
					resultObj.put("signature", purchase.getSignature());
				}

				jsonResult.put("result", resultObj);
				commonCallback("on_consume_finished", jsonResult);
			} catch (JSONException ex) {
				Log.e(TAG, "ConsumeFinishedListener, Error:" + ex.getMessage());
			}
		}
	};

	// Callback for when a purchase is finished
	static final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Returns the same fields as the consume listener; json_info and signature are the exact
		// strings asyncConsume needs later to consume this purchase.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.i(TAG, "onIabPurchaseFinished, Purchase:" + purchase + " with result:" + result);

			try {
				JSONObject jsonResult = new JSONObject();
				if (result.isSuccess()) {
					jsonResult.put("status", "success");
				} else {
					jsonResult.put("status", "failed");
				}
				JSONObject resultObj = new JSONObject();
				resultObj.put("response", result.getResponse());
				resultObj.put("message", result.getMessage());
				if (purchase != null) {
					resultObj.put("item_type", purchase.getItemType());

					resultObj.put("json_info", purchase.getOriginalJson());
					resultObj.put("signature", purchase.getSignature());
				}

				jsonResult.put("result", resultObj);
				commonCallback("on_buy_finished", jsonResult);
			} catch (JSONException ex) {
				Log.e(TAG, "PurchaseFinishedListener, Error:" + ex.getMessage());
			}
		}
	};
	// </callback>

	// <parseCallPara>
	private static final JSONObject canBeginInit() {
		// Only STATE_ACTIVITY_CREATED permits init; any other state, including one with a helper
		// already built, gives a state error.
		if (isState(STATE_ACTIVITY_CREATED)) {
			return buildCommonRet("success", null);
		}
		else {
			return buildStateErrorRet(STATE_ACTIVITY_CREATED, "canBeginInit");
		}
	}

	/**
	 * A null or empty string becomes an empty object, so functions without arguments still
	 * dispatch; malformed JSON returns null, which commonCall reports as arg_json_error.
	 */
	private static final JSONObject parseArgs(String strArgs) {
		JSONObject jsonArg = null;
		try {
			if (strArgs == null || strArgs.equals("")) {
				jsonArg = new JSONObject();
			} else {
				jsonArg = new JSONObject(strArgs);
			}

		} catch (JSONException ex) {
			Log.e(TAG, "AppBilling parseArgs JSONException:" + ex.getMessage());
		}
		
		return jsonArg;
	}

	//</parseCallPara>

	// <otherfeature>
	private static final JSONObject getExternalStorageDirectory() throws JSONException {
		String state = Environment.getExternalStorageState();
		String strDirectory;
		JSONObject ret = null;
		// When storage is not mounted, the status is the literal "false" and the result is the
		// storage state string.
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			strDirectory = Environment.getExternalStorageDirectory().toString();
			ret = buildCommonRet("success", strDirectory);
		}
		else {
			ret = buildCommonRet("false", state);
		}
		
		return ret;
	}

	private static final JSONObject getPackageName() throws JSONException {
		// No state check here: mActivity must be set, so this works only between create and
		// destroy.
		String packageName = mActivity.getApplicationInfo().packageName;
		return buildCommonRet("success", packageName);
	}

	private static final JSONObject getPackageInfo() throws JSONException {
		JSONObject ret = null;
		try {
			JSONObject args = new JSONObject();
			String packageName = mActivity.getApplicationInfo().packageName;
			// Flag 0 asks for basic package data only; an unknown package returns null, which
			// commonCall reports as null_ret_error.
			PackageInfo pi = mActivity.getPackageManager().getPackageInfo(packageName, 0);

			args.put("package_name", packageName);
			args.put("version_code", pi.versionCode);
			args.put("version_name", pi.versionName);
			ret = buildCommonRet("success", args);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The download functions need only an activity, not any billing state. Each posts to the
	 * Handler, checks again there for a destroyed activity, and reports under its own name through
	 * obbDownloadCommonCallback; the immediate success only means the work was queued.
	 */
	private static final JSONObject startObbDownload() throws JSONException{
		JSONObject ret = null;

		if (mState == STATE_INVALID) {
			ret = buildCommonRet("no_activity", "must after activity.oncreate");
		}
		else {
			asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mState == STATE_INVALID) {
						obbDownloadCommonCallback("on_start_obb_download_finished", buildCommonRet("no_activity", "must after activity.oncreate"));
					}
					else {
						JSONObject jsonResult = ObbDownloadHelper.startDownload(mActivity);
						obbDownloadCommonCallback("on_start_obb_download_finished", jsonResult);
					}
				}
			});
			ret = buildCommonRet("success", null);
		}

		return ret;
	}

	/**
	 * Same pattern as startObbDownload, reporting under on_pause_obb_download_finished.
	 */
	private static final JSONObject pauseObbDownload() throws JSONException {
		JSONObject ret = null;

		if (mState == STATE_INVALID) {
			ret = buildCommonRet("no_activity", "must after activity.oncreate");
		}
		else {
			asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mState == STATE_INVALID) {
						obbDownloadCommonCallback("on_pause_obb_download_finished", buildCommonRet("no_activity", "must after activity.oncreate"));
					}
					else {
						JSONObject jsonResult = ObbDownloadHelper.pauseDownload(mActivity);
						obbDownloadCommonCallback("on_pause_obb_download_finished", jsonResult);
					}
				}
			});
			ret = buildCommonRet("success", null);
		}

		return ret;
	}

	/**
	 * Same pattern, reporting under on_resume_obb_download_finished.
	 */
	private static final JSONObject resumeDownloadObb() throws JSONException {
		JSONObject ret = null;

		if (mState == STATE_INVALID) {
			ret = buildCommonRet("no_activity", "must after activity.oncreate");
		}
		else {
			asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mState == STATE_INVALID) {
						obbDownloadCommonCallback("on_resume_obb_download_finished", buildCommonRet("no_activity", "must after activity.oncreate"));
					}
					else {
						JSONObject jsonResult = ObbDownloadHelper.resumeDownload(mActivity);
						obbDownloadCommonCallback("on_resume_obb_download_finished", jsonResult);
					}
				}
			});
			ret = buildCommonRet("success", null);
		}

		return ret;
	}

	/**
	 * Same pattern, calling resumeDownloadOnCell and reporting under
	 * on_resume_obb_download_on_cell_finished.
	 */
	private static final JSONObject resumeDownloadObbOnCell() throws JSONException {
		JSONObject ret = null;

		if (mState == STATE_INVALID) {
			ret = buildCommonRet("no_activity", "must after activity.oncreate");
		}
		else {
			asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mState == STATE_INVALID) {
						obbDownloadCommonCallback("on_resume_obb_download_on_cell_finished", buildCommonRet("no_activity", "must after activity.oncreate"));
					}
					else {
						JSONObject jsonResult = ObbDownloadHelper.resumeDownloadOnCell(mActivity);
						obbDownloadCommonCallback("on_resume_obb_download_on_cell_finished", jsonResult);
					}
				}
			});
			ret = buildCommonRet("success", null);
		}

		return ret;
	}

	/**
	 * Same pattern, reporting under on_stop_obb_download_finished.
	 */
	private static final JSONObject stopObbDownload() throws JSONException {
		JSONObject ret = null;

		if (mState == STATE_INVALID) {
			ret = buildCommonRet("no_activity", "must after activity.oncreate");
		}
		else {
			asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mState == STATE_INVALID) {
						obbDownloadCommonCallback("on_stop_obb_download_finished", buildCommonRet("no_activity", "must after activity.oncreate"));
					}
					else {
						JSONObject jsonResult = ObbDownloadHelper.stopDownload(mActivity);
						obbDownloadCommonCallback("on_stop_obb_download_finished", jsonResult);
					}
				}
			});
			ret = buildCommonRet("success", null);
		}

		return ret;
	}

	/**
	 * Here the status also comes back asynchronously, under on_get_obb_download_status, not in the
	 * immediate return value.
	 */
	private static final JSONObject getObbDownloadStatus() throws JSONException {
		JSONObject ret = null;

		if (mState == STATE_INVALID) {
			ret = buildCommonRet("no_activity", "must after activity.oncreate");
		}
		else {
			asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mState == STATE_INVALID) {
						obbDownloadCommonCallback("on_get_obb_download_status", buildCommonRet("no_activity", "must after activity.oncreate"));
					}
					else {
						JSONObject jsonResult = ObbDownloadHelper.getStatus(mActivity);
						obbDownloadCommonCallback("on_get_obb_download_status", jsonResult);
					}
				}
			});
			ret = buildCommonRet("success", null);
		}

		return ret;
	}

	/**
	 * Mirrors commonCallback but sends to the ObbDownloader_CallFromCpp entry. mActivity must be
	 * an AppActivity for the cast, and args may be null, in which case func_args is left out.
	 */
	static final void obbDownloadCommonCallback(final String funcName, final JSONObject args) {
		if (mActivity == null) {
			Log.w(TAG, "obbDownloadCommonCallback Failed with mActivity == null, funcName:" + funcName + " args:" + args);
			return;
		}
        final AppActivity appActivity = (AppActivity)mActivity;
		appActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject callInfo = new JSONObject();
					callInfo.put("func_name", funcName);
					if (args != null) {
						callInfo.put("func_args", args);
					}
					AppActivity.nativeCommonCallToCpp("ObbDownloader_CallFromCpp", callInfo.toString());
				} 
				catch (JSONException ex) {
					Log.e(TAG, "ObbDownloader commoncallback failed, funcName:" + funcName + " args:" + args);
				}
			}
		});
	}



	/**
	 * No billing state check: the activity is checked only inside the posted runnable, and a
	 * missing activity is just logged, so the immediate success only means the request was queued.
	 */
	private static final JSONObject mycardPayRequest(final String authcode, final boolean sandbox) {
        
		asyncRunOnUiThread(new Runnable(){
				@Override
				public void run() {
			        if (mActivity == null) {
						Log.w(TAG, "mycardPayRequest Failed with mActivity == null, autocode:" + authcode + " sandbox:" + sandbox);
						return;
					}

					AppActivity appActivity = (AppActivity)mActivity;
					appActivity.mycardPayRequest(authcode, sandbox);
				}
			});
		
        return buildCommonRet("success", null);
	}
	// </otherfeature>

	public static final String commonCall(String strFuncName, String strArgs) {
		JSONObject jsonArg = parseArgs(strArgs);
		if (jsonArg == null) {
			// These fixed strings avoid building JSON on paths where JSON handling has already
			// failed or produced nothing.
			return "{\"status\":\"arg_json_error\", \"result\":{\"description\":\"arg_json_error\"}}";
		}
		JSONObject jsonResult = null;
		try {
			if (strFuncName.equals("init")) {
				String publicKey = jsonArg.getString("public_key");
				boolean isDebugLogging = jsonArg.getBoolean("is_debug_logging");
				jsonResult = asyncInit(publicKey, isDebugLogging);
			}
			else if (strFuncName.equals("setup")) {
				jsonResult = asyncStartSetup();
			}
			else if (strFuncName.equals("uninit")) {
				jsonResult = asyncUninit();
			}
			else if (strFuncName.equals("get_goods_details")) {
				jsonResult = asyncGetGoodsDetails(jsonArg);
			}
			else if (strFuncName.equals("buy")) {
				String skuName = jsonArg.getString("sku_name");
				String itemType = jsonArg.getString("item_type");
				int requestCode = jsonArg.getInt("request_code");
				String orderId = jsonArg.getString("order_id");
				jsonResult = asyncBuy(skuName, itemType, requestCode, orderId);
			}
			else if (strFuncName.equals("consume")) {
				String itemType = jsonArg.getString("item_type");
				String jsonPurchaseInfo = jsonArg.getString("json_info");
				String signature = jsonArg.getString("signature");
				jsonResult = asyncConsume(itemType, jsonPurchaseInfo, signature);
			}
			else if (strFuncName.equals("query")) {
				jsonResult = asyncGetNotCosumedProducts();
			}
			else if (strFuncName.equals("get_state")) {
				// Returns the raw state constant as the result, e.g.
				// {"status":"success","result":"STATE_READY"}.
				jsonResult = buildCommonRet("success", mState);
			}
			else if (strFuncName.equals("can_begin_init")) {
				jsonResult = canBeginInit();
			}
			else if (strFuncName.equals("get_external_storage_dir")) {
				jsonResult = getExternalStorageDirectory();
			}
			else if (strFuncName.equals("get_package_name")) {
				jsonResult = getPackageName();
			}
			else if (strFuncName.equals("get_package_info")) {
				jsonResult = getPackageInfo();
			}
			else if (strFuncName.equals("start_obb_download")) {
				jsonResult = startObbDownload();
			}
			else if (strFuncName.equals("pause_obb_download")) {
				jsonResult = pauseObbDownload();
			}
			else if (strFuncName.equals("resume_obb_download")) {
				jsonResult = resumeDownloadObb();
			}
			else if (strFuncName.equals("resume_obb_download_on_cell")) {
				jsonResult = resumeDownloadObbOnCell();
			}
			else if (strFuncName.equals("stop_obb_download")) {
				jsonResult = stopObbDownload();
			}
			else if (strFuncName.equals("get_obb_download_status")) {
				jsonResult = getObbDownloadStatus();
			}
			else if (strFuncName.equals("mycard_pay_request")){
				String authcode = jsonArg.getString("authcode");
				boolean sandbox = jsonArg.getBoolean("sandbox");
				jsonResult = mycardPayRequest(authcode, sandbox);
			}
			else if (strFuncName.equals("Facebook")) {
				// The parsed arguments go to FacebookHelper.commonCall unchanged, and its result
				// is returned as is.
				jsonResult = FacebookHelper.commonCall(jsonArg);
			}
			else {
				JSONObject resultObj = new JSONObject();
				resultObj.put("description", "unknown_func " + strFuncName);
				jsonResult = buildCommonRet("unknown_func", resultObj);
			}
		} 
		catch (JSONException ex) {
			Log.e(TAG, "AppBilling CommonCall JsonError:" + ex.getMessage());
			return "{\"status\":\"json_exception_error\", \"result\":{\"description\":\"json_exception_error\"}}";
		}
		if (jsonResult == null) {
			return "{\"status\":\"null_ret_error\", \"result\":{\"description\":\"null_ret_error\"}}";
		}
		return jsonResult.toString();
	}

	/**
	 * Drops the callback with a warning when no activity is bound. Otherwise it wraps it as
	 * {"func_name":funcName,"func_args":args}, leaving func_args out when args is null, and calls
	 * AppBilling_CallFromCpp on the GL thread rather than the caller's thread; mActivity must be
	 * an AppActivity.
	 */
	static final void commonCallback(final String funcName, 
			final JSONObject args) {
		if (mActivity == null) {
			Log.w(TAG, "commonCallback Failed with mActivity == null, funcName:" + funcName + " args:" + args);
			return;
		}
        final AppActivity appActivity = (AppActivity)mActivity;
		appActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject callInfo = new JSONObject();
					callInfo.put("func_name", funcName);
					if (args != null) {
						callInfo.put("func_args", args);
					}
					AppActivity.nativeCommonCallToCpp("AppBilling_CallFromCpp", callInfo.toString());
				} 
				catch (JSONException ex) {
					Log.e(TAG, "AppBilling commoncallback failed, funcName:" + funcName + " args:" + args);
				}
			}
		});
	}

	/**
	 * Makes one entry per owned SKU holding the three fields asyncConsume takes back, and an empty
	 * array when nothing is owned; null on a JSON error.
	 */
	static final JSONArray buildJsonPurchaseList(Inventory inventory) {
		JSONArray resultArrayObj = null;
		try {
			resultArrayObj = new JSONArray();

			List<String> skuList = inventory.getAllOwnedSkus();
			for (String skuName: skuList) {
				Purchase p = inventory.getPurchase(skuName);

				JSONObject jsPurchaseInfo = new JSONObject(); 
				jsPurchaseInfo.put("item_type", p.getItemType());
				jsPurchaseInfo.put("json_info", p.getOriginalJson());
				jsPurchaseInfo.put("signature", p.getSignature());

				resultArrayObj.put(jsPurchaseInfo);
			}
		} 
		catch (JSONException ex) {
			Log.e(TAG, "buildJsonPurchaseList Failed:" + ex.getMessage());
			return null;
		}
		return resultArrayObj;
	}
	/**
	 * Makes one object per SKU detail, with price, title, description and the raw json, and an
	 * empty array when there are none; null on a JSON error.
	 */
	static final JSONArray buildSkuDetailList(Inventory inventory) {
		JSONArray resultArrayObj = null;
		try {
			List<SkuDetails> skuDetails = inventory.getAllSkuDetails();
			resultArrayObj = new JSONArray();

			for (SkuDetails skuDetail: skuDetails) {
				JSONObject subResultObj = new JSONObject(); 
				subResultObj.put("item_type", skuDetail.getItemType());
				subResultObj.put("sku", skuDetail.getSku());
				subResultObj.put("type", skuDetail.getType());
				subResultObj.put("price", skuDetail.getPrice());
				subResultObj.put("title", skuDetail.getTitle());
				subResultObj.put("description", skuDetail.getDescription());
				subResultObj.put("json_info", skuDetail.getJson());

				resultArrayObj.put(subResultObj);
			}
		} 
		catch (JSONException ex) {
			Log.e(TAG, "buildSkuDetailList Failed:" + ex.getMessage());
			return null;
		}
		return resultArrayObj;
	}
}
