package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Replacement for the expansion downloader library (not served by any registry): what the
 * download service tells its client. The state numbers are the library's.
 */
public interface IDownloaderClient {
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED_CANCELED = 18;

    /** The service is bound: m reaches it, through DownloaderServiceMarshaller.CreateProxy. */
    void onServiceConnected(Messenger m);

    /**
     * Unlike the library, this stub declares no onDownloadProgress callback, so clients get no
     * progress reports.
     */
    void onDownloadStateChanged(int newState);
}
