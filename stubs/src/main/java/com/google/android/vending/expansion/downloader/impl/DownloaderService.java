package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.licensing.LicenseServer;

/**
 * Replacement for the expansion downloader library's service (not served by any registry). Each
 * start or continue asks the licence server first; the stand-in server refuses, so the state
 * becomes STATE_FAILED_UNLICENSED. Pause, abort and flags change the state or the kept flags;
 * every state goes to the client that onClientUpdated named.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final String PREFS_NAME = "downloader";
    private static final String PREF_FLAGS = "flags";

    private final Messenger mServiceMessenger = DownloaderServiceMarshaller.CreateServiceMessenger(this);
    private Messenger mClientMessenger;
    private int mState;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicenseAndDownload();
        return START_NOT_STICKY;
    }

    private void checkLicenseAndDownload() {
        // Unlike the library, a granted licence starts no download here, because nothing follows
        // the check.
        if (!LicenseServer.allowsAccess(this, getPublicKey(), getSALT())) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    private void setState(int newState) {
        mState = newState;
        if (mClientMessenger == null) {
            return;
        }
        Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        Bundle data = new Bundle();
        data.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, newState);
        m.setData(data);
        try {
            mClientMessenger.send(m);
        } catch (RemoteException e) {
            Log.w("DownloaderService", "client gone", e);
            mClientMessenger = null;
        }
    }

    @Override
    public void requestAbortDownload() {
        setState(IDownloaderClient.STATE_FAILED_CANCELED);
        stopSelf();
    }

    @Override
    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload() {
        checkLicenseAndDownload();
    }

    @Override
    public void setDownloadFlags(int flags) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_FLAGS, flags).apply();
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        if (mState != 0) {
            setState(mState);
        }
    }
}
