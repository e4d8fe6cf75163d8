package com.welnoria.fire;

/**
 * Constants of the expansion-file download (ObbDownloadService).
 */
public class ObbConstant {
    /** Salt the downloader's licence check would obfuscate its stored answers with. */
    public static final byte[] SALT = new byte[]{23, -71, 8, 110, -3, 64, -29, 17, 92, -118, 5, 38, -54, 77, 0, -9, 121, 46, -88, 13};
}
