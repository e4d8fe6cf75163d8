/*
 * Application entry point. It stores itself in a static field, forces two AsyncTask classes to
 * load on the main thread where Application.onCreate runs, and then calls CocosManager.initGame.
 * Its loadLibrary and checkAppUpdate copy libceapon.so into the app-private "libs" directory after
 * a version change and store the new versionName and versionCode. Unlike Cocos2dxUtil, it loads
 * only the copied libceapon.so.
 */
package com.welnoria.dragon.test;

import android.app.Application;
import android.content.Context;

import com.welnoria.fire.m.CocosManager;
import com.welnoria.fire.utils.ConfigUtils;
import com.welnoria.fire.utils.LoggerTool;
import com.welnoria.fire.utils.PhoneHelper;
import com.welnoria.fire.utils.SharedPreferencesUtil;
import com.syvitia.util.backgroundcheck.SDKMultiDexApplication;

import java.io.File;

public class MainApplication extends SDKMultiDexApplication {
	private final static String TAG = "MainApplication";
	/**
	 * Set in onCreate; getMainApplication returns null before that point.
	 */
	private static MainApplication instance; 
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		fix();
		CocosManager.getInstance().initGame(this);
	}

	public static Application getMainApplication(){
		return instance;
	}

	private void fix(){
		try {
			// Class.forName runs the class's static initializers on the calling thread. Any
			// failure, such as a class that cannot be found, is only printed and startup goes on.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			ignore.printStackTrace();
		}
		try {
			Class.forName("com.syvitia.util.AsyncTask");
		} catch (Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	public void loadLibrary(){
		// The version pair is recorded even when the bundled library does not exist, so the copy
		// is not tried again until the next version change.
		if(checkAppUpdate()) {
			File f1 = new File (getApplicationInfo().nativeLibraryDir+File.separator+"libceapon.so");
			File f2 = new File (getDir("libs", Context.MODE_PRIVATE).getPath()+File.separator+"libceapon.so");
			if(f1.exists()) PhoneHelper.copyFile(f1.getPath(),f2.getPath());
			SharedPreferencesUtil.setDataSharedPrefences(getApplicationContext(),"versionName",PhoneHelper.getAppVersionName(getApplicationContext()));
			SharedPreferencesUtil.setDataSharedPrefences(getApplicationContext(),"versionCode",PhoneHelper.getAppVersionCode(getApplicationContext()));
		}
		File[] files = getDir("libs", Context.MODE_PRIVATE).listFiles();
		for (int i =0;i<files.length;i++){
			LoggerTool.e(TAG, "#:"+files[i].getAbsolutePath());
			// Loading stops at the first path ending in libceapon.so, so any other files in the
			// libs directory are not loaded.
			if(files[i].getAbsolutePath().endsWith("libceapon.so")){
				System.load(files[i].getAbsolutePath());
				break;
			}
		}
	}

	/**
	 *
	 * 验证是否升级
	 **/
	private boolean checkAppUpdate(){
		// A higher installed versionCode returns true and a lower one false. For example, stored 0
		// on a first run against an installed 3 gives true. With equal codes, an equal name
		// returns false and a different name ends at the final return true.
		int version = PhoneHelper.getAppVersionCode(getApplicationContext());
		int oldVersion = SharedPreferencesUtil.getSharedPrefencesData(getApplicationContext(),"versionCode", 0);
		if(version>oldVersion) return true;
		if(version<oldVersion) return false;
		if(version==oldVersion){
			String versionName = PhoneHelper.getAppVersionName(getApplicationContext());
			String oldVersionName = SharedPreferencesUtil.getSharedPrefencesData(getApplicationContext() , "versionName", "");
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
		// The property is read twice, once for the debug log and once for the return value, each
		// time with "0" as the default.
		LoggerTool.d("getBuglyID",ConfigUtils.getValueByProperty(context,"bugly_id" , "0"));
		return ConfigUtils.getValueByProperty(context,"bugly_id" , "0");
	}
}
