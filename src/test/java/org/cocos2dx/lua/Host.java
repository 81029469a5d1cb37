/*
 * Keeps AppActivity and its services running inside one Robolectric test. The constructor
 * registers the service bindings before the activity is set up, and the constructor, call and
 * destroy all finish with settle. settle is the one place that runs queued main-thread work,
 * started services and, when enabled, result screens, so a caller can read the outcome as soon as
 * it returns. Callbacks the engine receives collect in ShadowCocos2dxNative until onlyCallback or
 * another takeCalls drains them.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.util.List;

import org.cocos2dx.expansion.downloader.SHJDownloaderService;
import org.cocos2dx.lib.ShadowCocos2dxNative;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Android's part around AppActivity under Robolectric: launches it, binds the billing and
 * downloader services as Android would, runs the services that are started and, when asked,
 * answers every screen started for result as a user who backs out.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per Host answers both the bind registered below, through onBind, and every
	 * start that runStartedServices passes on, so the status a test reads always comes from the
	 * same service.
	 */
	final SHJDownloaderService downloader = Robolectric.buildService(SHJDownloaderService.class).create().get();
	final ActivityController<AppActivity> controller;
	final AppActivity activity;
	boolean backOutOfScreens = false;
	/**
	 * The request answered last; it is remembered because getLastIntentSenderRequest keeps
	 * returning the same request after it has been answered.
	 */
	private ShadowActivity.IntentSenderRequest lastAnswered;
	private int startId = 0;

	Host(boolean bindDownloader) {
		// Registered before setup below, so that the bind the activity makes while it is being
		// created finds the billing service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingServiceStub(app));
		if (bindDownloader) {
			Intent bind = new Intent(app, SHJDownloaderService.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), downloader.onBind(bind));
		}
		ShadowCocos2dxNative.takeCalls();
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		settle();
	}

	/** Calls the script's entry point on the main thread, then lets everything it started run. */
	String call(String funcName, String args) {
		String ret = AppBillingHelper.commonCall(funcName, args);
		settle();
		return ret;
	}

	/** Runs the main looper, started services and (if asked) screens until nothing more happens. */
	void settle() {
		// Stops only after five quiet rounds in a row, 20 ms apart, so work that a background
		// thread posts within about 100 ms still runs; a single busy round resets the count to 0.
		for (int quiet = 0; quiet < 5; ) {
			shadowOf(Looper.getMainLooper()).idle();
			// The single | still answers screens in a round where services ran, while && skips
			// screens unless backOutOfScreens is set.
			boolean busy = runStartedServices() | (backOutOfScreens && backOutOfScreens());
			if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet = 0;
				continue;
			}
			quiet++;
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private boolean runStartedServices() {
		boolean ran = false;
		// Each intent taken here leaves Robolectric's list even when it is skipped, and it still
		// makes the round count as busy.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ran = true) {
			// Robolectric lists bound intents among the started ones; a start carries the
			// notification's PendingIntent.
			if (new ComponentName(app, SHJDownloaderService.class).equals(started.getComponent())
					&& started.hasExtra(DownloaderService.EXTRA_PENDING_INTENT)) {
				downloader.onStartCommand(started, 0, ++startId);
			}
		}
		return ran;
	}

	private boolean backOutOfScreens() {
		boolean answered = false;
		ShadowActivity shadow = shadowOf(activity);
		for (IntentForResult screen; (screen = shadow.getNextStartedActivityForResult()) != null; answered = true) {
			shadow.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		}
		// Screens started from an IntentSender are not in the list above, and only the latest one
		// can be read, so the identity check answers each of them once.
		ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
		if (request != null && request != lastAnswered) {
			lastAnswered = request;
			shadow.callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
			answered = true;
		}
		return answered;
	}

	/** The one callback the engine received since the last take: its channel and JSON. */
	static JSONObject onlyCallback(String channel) throws JSONException {
		// Drains the record, so a second onlyCallback with no new work in between fails on a size
		// of 0.
		List<String[]> calls = ShadowCocos2dxNative.takeCalls();
		assertEquals(1, calls.size());
		assertEquals(channel, calls.get(0)[0]);
		return new JSONObject(calls.get(0)[1]);
	}

	/** Destroys the activity, unless a test already did. */
	void destroy() {
		if (activity.isDestroyed()) return;
		controller.pause().stop().destroy();
		settle();
	}
}
