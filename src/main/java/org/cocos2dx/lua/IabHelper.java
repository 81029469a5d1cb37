/*
 * Runs Google Play billing purchases one at a time. startSetup binds the service and checks that
 * it supports the API. launchPurchaseFlow then opens the buy screen, and handleActivityResult
 * turns that screen's result into a verified Purchase. queryInventoryAsync and consumeAsync make
 * their remote calls on a new thread and post the outcome back through mHandler. mService,
 * mSetupDone and the pending-purchase fields are state shared across these calls: setup and the
 * purchase flow set them, and dispose clears them, so any call that uses mService needs setup to
 * have connected first.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Speaks Google Play's in-app billing service, API version 3. Calls that may block run on a worker
 * thread; every listener is called on the thread that made the helper. Purchase data is accepted
 * only when its signature verifies (SHA1withRSA) against the base64 public key given here.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Sent with every service call; setup fails unless the service supports this version for
	 * in-app items.
	 */
	private static final int API_VERSION = 3;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The helper's own errors are negative so they never collide with codes the service returns.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	public static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Made with the no-argument constructor, so it belongs to the looper of the thread that built
	 * the helper; results from worker threads are posted through it.
	 */
	private final Handler mHandler = new Handler();
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	/**
	 * Set on connect and cleared on disconnect or dispose; isSeviceValid reports whether it is
	 * set.
	 */
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;

	/**
	 * The pending purchase: set only after a buy intent is obtained, and its listener is cleared
	 * when the result arrives or the launch fails, so each launch delivers at most one result.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context so the binding and package name do not depend on the
		// activity passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	public boolean isDisposed() {
		return mDisposed;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public boolean isSeviceValid() {
		return mService != null;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Setup stays marked done; only calls that read mService notice the loss.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, and the listener is then
				// never called.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// A blocking remote call, made on the connection callback's thread, which is
					// the main thread.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// Any non-zero answer, such as 3, is passed on as the result code, and setup stays
				// not done.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					return;
				}
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pins the intent to the Play Store package so only that app's service can answer the
		// bind.
		serviceIntent.setPackage("com.android.vending");
		// A false return means nothing can be bound; the listener is then called at once, before
		// startSetup returns.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		// Unbinds only if a bind was made and not refused.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			// Needs the connected service from startSetup.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The pending purchase is recorded only now, so a refused request leaves nothing for
			// handleActivityResult to match.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The activity must pass its onActivityResult on to handleActivityResult with the same
			// requestCode for the flow to finish.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return;
		}
		catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Clears the listener that was set before the send failed, so a later result with this
		// code is not claimed.
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Handles the result of the purchase screen. Returns false when requestCode is not the pending
	 * purchase's, so the caller may handle it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another code, or a second result for the same launch, is left to the
		// caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback so that a listener starting a new purchase is not wiped out
		// afterward.
		mPurchaseListener = null;

		// Cancel is checked before data, so a cancelled screen with null data reports
		// user-cancelled, not a bad response.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// getResponseCode treats a missing code as success, so only an explicit non-zero code
		// fails the checks below.
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
		}
		else if (purchaseData == null || dataSignature == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
		}
		else {
			Purchase purchase;
			try {
				// Parsing comes before verifying so the failure message can name the sku;
				// malformed JSON is reported as a bad response even when the signature is also
				// bad.
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
			}
			catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!verifyPurchase(purchaseData, dataSignature)) {
				// The unverified purchase is still handed to the listener along with the failure
				// code.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
			}
			else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		}
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Captured on the calling thread; the worker keeps using this reference even if dispose
		// later clears mService.
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(service, packageName, inv);
					// Sku details are fetched only after owned purchases succeed, since the owned
					// skus seed the list to query.
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(service, packageName, moreSkus, inv);
					}
				}
				catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				// The listener always runs on mHandler's thread, and inv may be partly filled if a
				// later step failed.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(IInAppBillingService service, String packageName, Inventory inv)
			throws RemoteException, JSONException {
		String continueToken = null;
		// Pages through owned items: each answer carries a continuation token until the last page,
		// where the token is null or empty.
		do {
			Bundle ownedItems = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchaseDataList == null || signatureList == null) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			}
			// The data and signature lists pair up by index.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				// An unverified purchase is left out with a warning rather than failing the whole
				// query.
				if (verifyPurchase(purchaseData, signature)) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
				}
				else {
					Log.w(TAG, "Purchase signature verification FAILED, left out: " + purchaseData);
				}
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(IInAppBillingService service, String packageName, List<String> moreSkus, Inventory inv)
			throws RemoteException, JSONException {
		// Owned skus come first, then any extra skus not already present, in order; owned [a] and
		// extra [a, b] query [a, b].
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		// Having nothing to ask for is still a success and leaves the inventory's details empty.
		if (skuList.isEmpty()) {
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "No SKUs to query.");
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, querySkus);
		int response = getResponseCode(skuDetails);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		if (responseList == null) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
		}
		for (String thisResponse : responseList) {
			// Skus the store does not know are absent from the list, so the inventory may hold
			// fewer details than were asked for.
			inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, thisResponse));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				String token = purchase.getToken();
				// A missing or empty token fails without a remote call; Purchase stores an empty
				// string when the JSON has no token field.
				if (TextUtils.isEmpty(token)) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				}
				else {
					try {
						// The service's code is passed through unchanged, so any non-zero answer
						// makes the result fail.
						int response = service.consumePurchase(API_VERSION, packageName, token);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " + purchase.getSku()
								: "Error consuming sku " + purchase.getSku());
					}
					catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
					}
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** Reads RESPONSE_CODE, which is absent on success, and may come as an int or a long. */
	private static int getResponseCode(Bundle b) {
		// A null bundle counts as success, just as a missing key does.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		if (o instanceof Number) {
			// Number covers both Integer and Long; a long is narrowed with intValue.
			return ((Number) o).intValue();
		}
		Log.e(TAG, "Unexpected type for bundle response code: " + o.getClass().getName());
		return IABHELPER_BAD_RESPONSE;
	}

	/** True only when signature is a valid SHA1withRSA signature of data under the public key. */
	private boolean verifyPurchase(String data, String signature) {
		// An empty key, data or signature fails without trying to verify.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is base64 X.509 SubjectPublicKeyInfo, decoded and parsed again on every
			// call.
			byte[] decodedKey = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(data.getBytes("UTF-8"));
			// Any exception, such as a malformed key or bad base64, counts as failed verification.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
