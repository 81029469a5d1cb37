/*
 * Gives the expansion downloader service the app's licensing public key, its salt and the name of
 * the receiver class that its retry alarms are sent to.
 */
package org.cocos2dx.expansion.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class SHJDownloaderService extends DownloaderService
{
    // You must use the public key belonging to your publisher account
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    @Override
    public String getPublicKey()
    {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT()
    {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName()
    {
        // Names SHJAlarmReceiver, so each alarm the library schedules restarts this same service.
        return SHJAlarmReceiver.class.getName();
    }
}
