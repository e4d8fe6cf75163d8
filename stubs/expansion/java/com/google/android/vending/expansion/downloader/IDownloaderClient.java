// Stand-in for Google's expansion downloader library (com.google.android.vending.expansion.downloader).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What the download service tells its client, through DownloaderClientMarshaller's stub. */
public interface IDownloaderClient {
    /** The licence server refused: nothing is downloaded. */
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
