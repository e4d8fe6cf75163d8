// Stand-in for Google's expansion downloader library (com.google.android.vending.expansion.downloader).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What a client tells the download service, through DownloaderServiceMarshaller's proxy. */
public interface IDownloaderService {
    /** Hands the client's Messenger to the service, which then sends it the download state. */
    void onClientUpdated(Messenger clientMessenger);
}
