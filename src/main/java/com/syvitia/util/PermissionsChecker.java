package com.syvitia.util;

import android.content.Context;

import com.welnoria.fire.utils.CommonUtil;

/**
 * Tells whether the app lacks permissions.
 */
public class PermissionsChecker {

    /** True when at least one of the permissions is not granted. */
    public static boolean lacksPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!CommonUtil.checkPermissions(context, permission)) {
                return true;
            }
        }
        return false;
    }
}
