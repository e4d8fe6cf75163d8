/*
 * Receives the alarm scheduled by the expansion-file downloader and asks
 * DownloaderClientMarshaller to restart ObbDownloadService if a download is still needed. A
 * NameNotFoundException is only printed, and then the broadcast ends.
 */
package com.welnoria.fire.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.welnoria.fire.service.ObbDownloadService;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d("tag_obb", "AlarmReceiver startDownloadServiceIfRequired");
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ObbDownloadService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
