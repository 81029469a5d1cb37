/*
 * Drives the expansion-file downloader for script calls and answers each call with a JSON object
 * holding a status and an optional result. startDownload asks the library to start
 * SHJDownloaderService when files are needed. Pause, resume, cellular resume and stop act on the
 * service object that AppActivity holds. getStatus wraps AppActivity's own status object. Every
 * method that takes the activity, except startDownload, casts it to AppActivity, so callers must
 * pass one.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import org.cocos2dx.expansion.downloader.SHJDownloaderService;
import org.json.JSONException;
import org.json.JSONObject;

public final class ObbDownloadHelper
{
    private static final String TAG = "ObbDownloader";

    private static final JSONObject buildCommonRet(String status, Object result){
        JSONObject js = null;
        try
        {
            js = new JSONObject();
            js.put("status", status);

            if (result != null)
            {
                js.put("result", result);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "ObbDownloader, buildCommonRet:" + e.getMessage());
            js = null;
        }

        return js;
    }

    public static final JSONObject startDownload(final Activity activity)
    {
		try
		{
	        // build the intent that relaunches this activity
	        Intent launchIntent = activity.getIntent();
	        // Copies the launching intent's target class, action and categories, so a notification
	        // tap reopens this activity the way the launcher would; CLEAR_TOP brings back an
	        // existing instance rather than stacking a new one.
	        Intent intentToLaunchThisActivityFromNotification = new Intent(activity, activity.getClass());
	        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

	        if (launchIntent.getCategories() != null)
			{
	            for (String category : launchIntent.getCategories())
	            {
	                intentToLaunchThisActivityFromNotification.addCategory(category);
	            }
	        }

	        // build PendingIntent used to open this activity from Notification
	        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

	        // request to start the download
	        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent, SHJDownloaderService.class);
			// Any result other than NO_DOWNLOAD_REQUIRED, such as a started download, counts as
			// success; when the library reports no download required, the reply is failed with
			// that code.
			return (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED ? buildCommonRet("failed", "NO_DOWNLOAD_REQUIRED") : buildCommonRet("success", null));
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Cannot find own package! MAYDAY!");
			e.printStackTrace();
			return buildCommonRet("failed", "PACKAGE_NAME_NOT_FOUND");
		}
	}

	public static final JSONObject pauseDownload(final Activity activity)
	{
        // When AppActivity has no downloader service, each control method returns failed with
        // REMOTE_SERVICE_NULL and sends no request.
        final IDownloaderService dlService = ((AppActivity) activity).getDownloadService();
        if(null==dlService) return buildCommonRet("failed", "REMOTE_SERVICE_NULL");
		dlService.requestPauseDownload();
        return buildCommonRet("success", null);
	}

	public static final JSONObject resumeDownload(final Activity activity)
	{
        final IDownloaderService dlService = ((AppActivity) activity).getDownloadService();
        if(null==dlService) return buildCommonRet("failed", "REMOTE_SERVICE_NULL");
		dlService.requestContinueDownload();
        return buildCommonRet("success", null);
	}

	public static final JSONObject resumeDownloadOnCell(final Activity activity)
	{
        final IDownloaderService dlService = ((AppActivity) activity).getDownloadService();
        if(null==dlService) return buildCommonRet("failed", "REMOTE_SERVICE_NULL");
		// The cellular flag is set before continuing, so the resumed transfer may use mobile data.
		dlService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		dlService.requestContinueDownload();
        return buildCommonRet("success", null);
	}

	public static final JSONObject stopDownload(final Activity activity)
	{
        final IDownloaderService dlService = ((AppActivity) activity).getDownloadService();
        if(null==dlService) return buildCommonRet("failed", "REMOTE_SERVICE_NULL");
		dlService.requestAbortDownload();
        return buildCommonRet("success", null);
	}
	
	public static final JSONObject getStatus(final Activity activity)
	{
        // A null status gives a null reply rather than a failed object; otherwise the status is
        // nested under result.
        JSONObject status = ((AppActivity) activity).getDownloadStatus();
        return status == null ? null : buildCommonRet("success", status);
	}
}
