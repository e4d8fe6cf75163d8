/*
 * Decides at app start which native library file to load. A lazily created singleton compares the
 * installed version code and name with the ones stored in shared preferences. After an update it
 * loads the bundled "welnoria" library, copies libceapon.so from the APK's native library
 * directory into the private "libs" directory, and stores the new version. Without an update it
 * loads the private copy if one exists; otherwise it loads the bundled library and makes the copy.
 * initGame is the entry point.
 */
package com.welnoria.fire.m;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.welnoria.fire.utils.ConfigUtils;
import com.welnoria.fire.utils.F;
import com.welnoria.fire.utils.PhoneHelper;
import com.welnoria.fire.utils.SharedPreferencesUtil;

import java.io.File;

public class CocosManager {

    private static volatile CocosManager manager;

    /**
     * Double-checked locking: the volatile field makes sure other threads see a fully built
     * instance, and the lock is taken only while the field is still null.
     */
    public static CocosManager getInstance(){
        if (manager == null) {
            synchronized (CocosManager.class) {
                if (manager == null) {
                    manager = new CocosManager();
                }
            }
        }
        return manager;
    }


    private CocosManager(){

    }

    /**
     * 游戏初始化
     */
    public void initGame(Application application){

        initCocos2dx(application);
    }

    private void initBugly(Application application) {
        ConfigUtils.getValueByProperty(application.getApplicationContext(), "bugly_id", "0");
    }

    private void initCocos2dx(final Application application){

        if (checkAppUpdate(application)){
            F.d("apk 有更新");
            // getDir creates the private "libs" directory if it is missing, so only the file
            // inside it may be absent.
            File localSoFile = new File(application.getDir("libs",Context.MODE_PRIVATE).getPath() + File.separator+ "libceapon.so");
            Log.d("Cocos2dx","initCocos2dx localSoFile = " + localSoFile);
            // Load the library
            System.loadLibrary("welnoria");

            String apkSoPath = application.getApplicationInfo().nativeLibraryDir + File.separator +  "libceapon.so";
            Log.d("Cocos2dx","initCocos2dx1 apkSoFile = " + apkSoPath);
            File apkSoFile = new File(apkSoPath);
            //拷贝文件
            PhoneHelper.copyFile2(apkSoFile.getPath(), localSoFile.getPath(),null);

            // 更新配置
            SharedPreferencesUtil.setDataSharedPrefences(application,"versionName", PhoneHelper.getAppVersionName(application));
            // Storing both values makes checkAppUpdate return false on later starts until the
            // installed version changes.
            SharedPreferencesUtil.setDataSharedPrefences(application,"versionCode", PhoneHelper.getAppVersionCode(application));
        }else{
            F.d("apk 没有更新");
            File localSoFile = new File(application.getDir("libs",Context.MODE_PRIVATE).getPath() + File.separator+ "libceapon.so");
            // Recreates a missing private copy, for example after app data was cleared. This
            // branch doesn't store the version again.
            if (!localSoFile.exists()){
                // Load the library
                System.loadLibrary("welnoria");
                String apkSoPath = application.getApplicationInfo().nativeLibraryDir + File.separator +  "libceapon.so";
                File apkSoFile = new File(apkSoPath);
                //拷贝文件
                PhoneHelper.copyFile2(apkSoFile.getPath(), localSoFile.getPath(),null);
            }else{
                // System.load needs an absolute path, unlike loadLibrary, which takes a bare name.
                System.load(localSoFile.getAbsolutePath());
            }

        }
    }

    // true 需要更新
    private boolean checkAppUpdate(Application context){

        int appversion = PhoneHelper.getAppVersionCode(context);
        // The stored code defaults to 0, so a first launch counts as an update. Example: installed
        // code 5 against stored 0 gives true; installed 4 against stored 5 gives false.
        int spVersion = SharedPreferencesUtil.getSharedPrefencesData(context.getApplicationContext(), "versionCode", 0);

        Log.d("cysdk", "checkAppUpdate appversion = " + appversion+ " spVersion = " + spVersion);
        if (appversion > spVersion)
            return true;
        else if (appversion < spVersion)
            return false;
        else { // equals
            // With equal codes the decision moves to the version names. Equal names such as
            // "1.0.1" and "1.0.1" give false. When the names differ and either one is non-empty,
            // such as "1.0.0" stored against "1.0.1" installed, the result is true.
            if (appversion == spVersion) { //如果版本号相等则需要比较版本名称
                String appVerName = PhoneHelper.getAppVersionName(context);
                String spVerName = SharedPreferencesUtil.getSharedPrefencesData(context, "versionName", "");
                Log.d("cysdk", "appVerName = " + appVerName+ " spVerName = " + spVerName);
                if(appVerName.equals(spVerName))
                    return false; // 版本名称相等，无需更新
                else if(!"".equals(appVerName) || !"".equals(spVerName)){
                    return true;
                }else { // [1.0.1] 格式
                    String[] appversionNo = appVerName.split(".");
                    String[] spversionNo = spVerName.split(".");

                    if (appversionNo.length > spversionNo.length)
                        return true;
                    else{
                        for (int i = 0; i  <  appversionNo.length; i++){
                            if (Integer.valueOf(appversionNo[i]) != Integer.valueOf(spversionNo[i])){
                                return Integer.valueOf(appversionNo[i]) - Integer.valueOf(spversionNo[i]) > 0;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
}
