/*
 * Tests the script's OBB download calls through Host, with a fresh activity for each test and each
 * call answered by exactly one callback on ObbDownloader_CallFromCpp. Whether the main expansion
 * file exists decides if a start needs a download, so tests create or delete that file to steer
 * the result. States are read back from get_obb_download_status and compared as the numbers the
 * service reports.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.IDownloaderService;

import java.io.File;

import org.cocos2dx.expansion.downloader.SHJAlarmReceiver;
import org.cocos2dx.expansion.downloader.SHJDownloaderService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest {
	private Host host;

	/**
	 * Every test must assign host before this runs.
	 */
	@After
	public void destroy() {
		host.destroy();
	}

	private JSONObject call(String funcName) throws Exception {
		host.call(funcName, null);
		JSONObject callback = Host.onlyCallback("ObbDownloader_CallFromCpp");
		// get functions answer as on_<name> and the others as on_<name>_finished, so
		// start_obb_download expects on_start_obb_download_finished.
		assertEquals("on_" + funcName + (funcName.startsWith("get") ? "" : "_finished"), callback.getString("func_name"));
		return callback;
	}

	private int state() throws Exception {
		// Throws JSONException when the status carries no func_args, as it does before any start.
		return call("get_obb_download_status").getJSONObject("func_args").getJSONObject("result").getInt("state");
	}

	private File mainObb() {
		// The same name DownloaderClientMarshaller builds for this package at versionCode 1; with
		// another versionCode, the files these tests create would not match that name.
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/org.cocos2dx.lua/main.1.org.cocos2dx.lua.obb");
	}

	@Test
	public void startWithTheFileMissingStartsTheServiceWhichIsRefusedALicence() throws Exception {
		host = new Host(true);
		assertFalse(call("get_obb_download_status").has("func_args"));
		assertEquals("success", call("start_obb_download").getJSONObject("func_args").getString("status"));
		assertEquals(15, state());
	}

	@Test
	public void startWithTheFilePresentNeedsNoDownload() throws Exception {
		host = new Host(true);
		// The single | runs both calls, so the assertion passes if either one creates something;
		// on fresh storage both return true.
		assertTrue(mainObb().getParentFile().mkdirs() | mainObb().createNewFile());
		JSONObject start = call("start_obb_download").getJSONObject("func_args");
		assertEquals("failed", start.getString("status"));
		assertEquals("NO_DOWNLOAD_REQUIRED", start.getString("result"));
	}

	@Test
	public void controlsBeforeTheServiceIsConnectedFail() throws Exception {
		// With the component unbindable and no binding registered, the client never connects, so
		// pause finds no service to send to.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName("org.cocos2dx.lua", SHJDownloaderService.class.getName()));
		host = new Host(false);
		assertEquals("REMOTE_SERVICE_NULL", call("pause_obb_download").getJSONObject("func_args").getString("result"));
	}

	@Test
	public void controlsChangeTheDownloadState() throws Exception {
		host = new Host(true);
		call("start_obb_download");
		assertEquals("success", call("pause_obb_download").getJSONObject("func_args").getString("status"));
		assertEquals(7, state());
		call("resume_obb_download");
		assertEquals(15, state());
		call("pause_obb_download");
		// Resuming on cell after a pause also stores the over-cellular flag, which is read from
		// the downloader preferences below.
		call("resume_obb_download_on_cell");
		assertEquals(15, state());
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR,
				host.app.getSharedPreferences("downloader", Context.MODE_PRIVATE).getInt("flags", 0));
		call("stop_obb_download");
		assertEquals(18, state());
	}

	@Test
	public void alarmStartsTheServiceOnlyWhileTheFileIsMissing() throws Exception {
		host = new Host(true);
		assertTrue(mainObb().getParentFile().mkdirs() | mainObb().createNewFile());
		host.app.sendBroadcast(new Intent(host.app, SHJAlarmReceiver.class));
		host.settle();
		// With the file present the alarm starts nothing, so the status still has no func_args.
		assertFalse(call("get_obb_download_status").has("func_args"));

		assertTrue(mainObb().delete());
		// The same broadcast, sent once the file is gone, starts the service, which settle then
		// runs.
		host.app.sendBroadcast(new Intent(host.app, SHJAlarmReceiver.class));
		host.settle();
		assertEquals(15, state());
	}
}
