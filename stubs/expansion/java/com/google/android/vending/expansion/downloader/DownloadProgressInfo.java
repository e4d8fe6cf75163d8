// Stand-in for Google's expansion downloader library (com.google.android.vending.expansion.downloader).
package com.google.android.vending.expansion.downloader;

/** Bytes received so far and in all, as shown in the download dialog. */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
