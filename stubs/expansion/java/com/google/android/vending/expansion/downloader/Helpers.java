// Stand-in for Google's expansion downloader library (com.google.android.vending.expansion.downloader),
// with the project's additions (setCQActivity and the _ByDef forms for the app's own obb folder).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Expansion file names and places. The plain forms use the shared obb folder
 * (external storage/Android/obb/package); the _ByDef forms use the app's own obb folder
 * (Context.getObbDir()) of the context given to setCQActivity, or else of the caller's context.
 */
public class Helpers {
    private static Context sCQContext;

    public static void setCQActivity(Context context) {
        sCQContext = context.getApplicationContext();
    }

    /** main.VERSION.PACKAGE.obb, or patch.VERSION.PACKAGE.obb. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
                + "obb" + File.separator + c.getPackageName() + File.separator + fileName;
    }

    /** Null when the app's own obb folder is not available (no shared storage). */
    public static String generateSaveFileName_ByDef(Context c, String fileName) {
        File dir = (sCQContext != null ? sCQContext : c).getObbDir();
        return dir == null ? null : new File(dir, fileName).getPath();
    }

    /** True when the file is in the shared obb folder with exactly fileSize bytes. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        return hasSize(new File(generateSaveFileName(c, fileName)), fileSize, deleteFileOnMismatch);
    }

    /** True when the file is in the app's own obb folder with exactly fileSize bytes. */
    public static boolean doesFileExist_ByDef(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        String path = generateSaveFileName_ByDef(c, fileName);
        return path != null && hasSize(new File(path), fileSize, deleteFileOnMismatch);
    }

    private static boolean hasSize(File file, long fileSize, boolean deleteFileOnMismatch) {
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }
}
