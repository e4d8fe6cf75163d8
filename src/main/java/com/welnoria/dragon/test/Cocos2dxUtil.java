/*
 * Loads native libraries at startup. When checkAppUpdate reports a changed version, libceapon.so
 * is copied from the APK's native library directory into the app-private "libs" directory, and the
 * current versionName and versionCode are stored in shared preferences. Every file then found in
 * that directory is passed to System.load.
 */
package com.welnoria.dragon.test;

import android.content.Context;

import com.welnoria.fire.utils.ConfigUtils;
import com.welnoria.fire.utils.LoggerTool;
import com.welnoria.fire.utils.PhoneHelper;
import com.welnoria.fire.utils.SharedPreferencesUtil;

import java.io.File;

public class Cocos2dxUtil {
	
	public static void initApplication(Context mContext){
		loadLibrary(mContext);
	}
	
	private static void loadLibrary(Context mContext){
		// The copy and the preference writes happen only after a version change, so an ordinary
		// launch reuses the earlier copy. The versions are recorded even when f1 does not exist,
		// so the copy is not tried again until the next version change.
		if(checkAppUpdate(mContext)) {
			File f1 = new File (mContext.getApplicationInfo().nativeLibraryDir+File.separator+"libceapon.so");
			File f2 = new File (mContext.getDir("libs", Context.MODE_PRIVATE).getPath()+File.separator+"libceapon.so");
			if(f1.exists()) PhoneHelper.copyFile(f1.getPath(),f2.getPath());
			SharedPreferencesUtil.setDataSharedPrefences(mContext,"versionName",PhoneHelper.getAppVersionName(mContext));
			SharedPreferencesUtil.setDataSharedPrefences(mContext,"versionCode",PhoneHelper.getAppVersionCode(mContext));
		}
		File[] files = mContext.getDir("libs", Context.MODE_PRIVATE).listFiles();
		// Every file in the directory is loaded in listFiles order, not only libceapon.so.
		for (int i =0;i<files.length;i++){
			LoggerTool.e("Cocos2dxUtil", "#:"+files[i].getAbsolutePath());
			System.load(files[i].getAbsolutePath());
		}
	}
	
	/**
	 * 
	 * 验证是否升级
	 **/
	private static boolean checkAppUpdate(Context mContext){
		// The stored code defaults to 0, so on a first run any positive versionCode returns true.
		// For example, installed 12 against stored 11 gives true, and 11 against 12 gives false.
		int version = PhoneHelper.getAppVersionCode(mContext);
		int oldVersion = SharedPreferencesUtil.getSharedPrefencesData(mContext,"versionCode", 0);
		if(version>oldVersion) return true;
		if(version<oldVersion) return false;
		if(version==oldVersion){
			String versionName = PhoneHelper.getAppVersionName(mContext);
			String oldVersionName = SharedPreferencesUtil.getSharedPrefencesData(mContext , "versionName", "");
			// With equal codes, equal names mean no update; a name that differs ends at the final
			// return true.
			if(versionName.equals(oldVersionName)) return false;
			if("".equals(versionName) && "".equals(oldVersionName)) {
				String[] mVersionName = versionName.split(".");
				String[] mOldVersionName = oldVersionName.split(".");
				if(mVersionName.length>mOldVersionName.length) return true;
				for(int i=0;i<mVersionName.length;i++){
					if(Integer.valueOf(mVersionName[i])!=Integer.valueOf(mOldVersionName[i])){
						return Integer.valueOf(mVersionName[i])-Integer.valueOf(mOldVersionName[i])>0;
					}
				}
				
			}
			return true;
		}
		return true;
	}
	
	private void initBugly(Context context){
	}
	
	private String getBuglyID(Context context){
		// Reads the bugly_id property through ConfigUtils, passing "0" as the default value.
		return ConfigUtils.getValueByProperty(context,"bugly_id" , "0");
	}
}
