/*
 * Stand-in for the Cocos2d-x engine's helper: keeps the writable path and the main OBB path that
 * the engine would read.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    private static String sWritablePath;
    private static String sMainObbPath;

    static void init(String writablePath) {
        sWritablePath = writablePath;
    }

    public static String getCocos2dxWritablePath() {
        return sWritablePath;
    }

    public static void setMainObbPath(String path) {
        sMainObbPath = path;
    }

    public static String getMainObbPath() {
        return sMainObbPath;
    }
}
