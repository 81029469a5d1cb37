package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Replacement for the expansion downloader library (not served by any registry): carries a
 * client's requests to the download service as messages, and turns them back into calls there.
 */
public class DownloaderServiceMarshaller {
    private static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 2;
    private static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 4;
    /**
     * The library also has a download-status request, code 5, which this stub leaves out, so a
     * message with that code is ignored here.
     */
    private static final int MSG_REQUEST_CLIENT_UPDATE = 6;
    private static final String PARAMS_FLAGS = "flags";
    private static final String PARAM_MESSENGER = "EMH";

    private static class Proxy implements IDownloaderService {
        private final Messenger mMessenger;

        Proxy(Messenger msg) {
            mMessenger = msg;
        }

        private void send(int method, Bundle params) {
            Message m = Message.obtain(null, method);
            m.setData(params);
            try {
                mMessenger.send(m);
            } catch (RemoteException e) {
                Log.e("DownloaderService", "send " + method + " failed", e);
            }
        }

        @Override
        public void requestAbortDownload() {
            send(MSG_REQUEST_ABORT_DOWNLOAD, new Bundle());
        }

        @Override
        public void requestPauseDownload() {
            send(MSG_REQUEST_PAUSE_DOWNLOAD, new Bundle());
        }

        @Override
        public void requestContinueDownload() {
            send(MSG_REQUEST_CONTINUE_DOWNLOAD, new Bundle());
        }

        @Override
        public void setDownloadFlags(int flags) {
            Bundle params = new Bundle();
            params.putInt(PARAMS_FLAGS, flags);
            send(MSG_SET_DOWNLOAD_FLAGS, params);
        }

        @Override
        public void onClientUpdated(Messenger clientMessenger) {
            Bundle params = new Bundle();
            params.putParcelable(PARAM_MESSENGER, clientMessenger);
            send(MSG_REQUEST_CLIENT_UPDATE, params);
        }
    }

    public static IDownloaderService CreateProxy(Messenger msg) {
        return new Proxy(msg);
    }

    /** The service's end: a Messenger whose messages become calls on itf, on the main thread. */
    public static Messenger CreateServiceMessenger(final IDownloaderService itf) {
        // The library builds this end through CreateStub, which returns an IStub; this stub gives
        // back a Messenger straight away.
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REQUEST_ABORT_DOWNLOAD:
                        itf.requestAbortDownload();
                        break;
                    case MSG_REQUEST_PAUSE_DOWNLOAD:
                        itf.requestPauseDownload();
                        break;
                    case MSG_SET_DOWNLOAD_FLAGS:
                        itf.setDownloadFlags(msg.getData().getInt(PARAMS_FLAGS));
                        break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD:
                        itf.requestContinueDownload();
                        break;
                    case MSG_REQUEST_CLIENT_UPDATE:
                        itf.onClientUpdated((Messenger) msg.getData().getParcelable(PARAM_MESSENGER));
                        break;
                }
            }
        });
    }
}
