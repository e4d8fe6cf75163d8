/*
 * Configures the expansion-file downloader service. It supplies ObbConstant.SALT and a public key
 * for license checks, and names AlarmReceiver as the receiver the downloader schedules to restart
 * this service when needed.
 */
package com.welnoria.fire.service;

import com.welnoria.fire.ObbConstant;
import com.welnoria.fire.receiver.AlarmReceiver;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ObbDownloadService extends DownloaderService {
    public static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final String BASE64_PUBLIC_KEY = "YourLVLKey";

    @Override
    public byte[] getSALT() {
        return ObbConstant.SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return AlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
        return "YOUR_BASE64_PUBLIC_KEY";
    }

}
