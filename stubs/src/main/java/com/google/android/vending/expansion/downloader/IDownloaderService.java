package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Replacement for the expansion downloader library (not served by any registry): what a client
 * asks of the download service.
 */
public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    /**
     * Unlike the library, this stub does not declare requestDownloadStatus.
     */
    void requestAbortDownload();

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** The service reports its states to the client behind clientMessenger from now on. */
    void onClientUpdated(Messenger clientMessenger);
}
