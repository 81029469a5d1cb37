/*
 * Restarts the expansion-file download service when the downloader's alarm broadcast arrives, if
 * the library judges a download still needed.
 */
package org.cocos2dx.expansion.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class SHJAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
		try
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, SHJDownloaderService.class);
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			// When the app's own package cannot be found, the error is only logged and nothing is
			// started.
			e.printStackTrace();
		}
    }
}
