package com.google.android.vending.expansion.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

/**
 * Replacement for the expansion downloader library (not served by any registry): starts the
 * download service when the main expansion file is missing, and gives the client its end of the
 * connection to that service.
 */
public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final String PARAM_NEW_STATE = "newState";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    private static class Stub implements IStub {
        private final IDownloaderClient mItf;
        private final Class<?> mDownloaderServiceClass;
        private boolean mBound;

        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only state changes reach the client; the library also relays progress, which is
                // dropped here.
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    mItf.onDownloadStateChanged(msg.getData().getInt(PARAM_NEW_STATE));
                }
            }
        });

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mItf.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };

        Stub(IDownloaderClient itf, Class<?> downloaderService) {
            mItf = itf;
            mDownloaderServiceClass = downloaderService;
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }

        @Override
        public void connect(Context c) {
            mBound = c.bindService(new Intent(c, mDownloaderServiceClass), mConnection, Context.BIND_DEBUG_UNBIND);
        }

        @Override
        public void disconnect(Context c) {
            if (mBound) {
                c.unbindService(mConnection);
                mBound = false;
            }
        }
    }

    public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
        return new Stub(itf, downloaderService);
    }

    /** notificationClient: the PendingIntent that reopens the app from the download notification. */
    public static int startDownloadServiceIfRequired(Context context, android.app.PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return startIfRequired(context, notificationClient, serviceClass);
    }

    /** The alarm's form: notificationClient is the intent that the alarm delivered. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return startIfRequired(context, notificationClient, serviceClass);
    }

    private static int startIfRequired(Context context, Parcelable notificationClient, Class<?> serviceClass)
            throws NameNotFoundException {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        File mainFile = new File(obbDir, "main." + pi.versionCode + "." + context.getPackageName() + ".obb");
        // Only the main file is checked, so DOWNLOAD_REQUIRED is never returned; the library also
        // consults its download database.
        if (mainFile.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent service = new Intent(context, serviceClass);
        service.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(service);
        return LVL_CHECK_REQUIRED;
    }
}
