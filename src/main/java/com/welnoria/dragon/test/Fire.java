/*
 * Main Cocos2d-x activity of the game. On create it requests storage and audio permissions,
 * prepares a full wake lock and the MyPlatform SDK, and registers two battery receivers that
 * publish the charge fraction in blevel and the charging flag in bBatteryChanged. When the first
 * requested permission is granted, downloadObb checks for the expected main expansion file. If it
 * is missing, ObbDownloadService is started through the expansion downloader library, a client
 * stub is connected, and a progress dialog is shown that the downloader callbacks update and
 * dismiss. Once the file is present, its path goes to Cocos2dxHelper.setMainObbPath, and most
 * lifecycle callbacks are also forwarded to MyPlatform.
 */
package com.welnoria.dragon.test;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.welnoria.fire.MyPlatform;
import com.welnoria.fire.service.ObbDownloadService;
import com.welnoria.fire.utils.LoggerTool;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Fire extends Cocos2dxActivity implements IDownloaderClient {
	private static String TAG_OBB = "obb download";
	private ProgressDialog loadDialog;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Battery level as a fraction from 0 to 1, written by BatteryReceiver. It reads 1.0 until the
	 * first broadcast arrives.
	 */
	public static float blevel = 1.0f;
	/**
	 * Static, so each onCreate replaces the reference with the receiver it has just registered.
	 */
	private static BatteryReceiver batteryReceiver;
	private static final String TAG = "Cocos2dxActivity";
	/**
	 * True only while the status extra equals BATTERY_STATUS_CHARGING; any other status, including
	 * full, gives false.
	 */
	public static boolean bBatteryChanged;

	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	private String obbFilePath = "";
	/**
	 * Both expansionFilesDelivered and setObbPath walk this array, and a file counts as present
	 * only if it also matches the stated byte length.
	 */
	private static final XAPKFile [] xAPKS = {
        new XAPKFile(
                true,	// true signifies a main file
                10,		// the version of the APK that the file was uploaded against
                382865160L	// the length of the file in bytes
        )
	};


	/**
	 * Static anonymous receiver with no reference to an activity. It is registered for the sticky
	 * ACTION_BATTERY_CHANGED broadcast, so it receives the current state as soon as it is
	 * registered.
	 */
	private static BroadcastReceiver mbatteryReceiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {	
			int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				bBatteryChanged = true;
			} else {
				bBatteryChanged = false;
			}
		}	
	};
	
	/**
	 * Matched in onRequestPermissionsResult to decide whether to start the expansion file check.
	 */
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 10;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LoggerTool.i(TAG, "onCreate thread main :"+isMainThread());
		super.onCreate(savedInstanceState);

        // Permissions are requested first, and the expansion file check waits for their result
        // callback. doInit creates the wake lock that onResume later acquires.
        requestPermissions();
        doInit();
        copySoLibrary();
        
		batteryReceiver = new BatteryReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryReceiver, filter);
		registerReceiver(mbatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		Helpers.setCQActivity(getApplicationContext());
	}
	
	/**
	 * Returns "0" when the expansion file is missing and a download start has been posted to the
	 * UI thread. Returns "1" when the file already exists, after passing its path to the engine.
	 */
	public String downloadObb(){
		if(!expansionFilesDelivered()){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					StartDownloadObb();
				}
			});
			return "0";
		}else{
			Log.i(TAG_OBB, "downloadObb 1");
			setObbPath();
			return "1";
		}
	}
	
	public void StartDownloadObb(){
		 try {
			 	Intent launchIntent = this.getIntent();
		        // The notification's PendingIntent reopens this same activity with the launch
		        // intent's action and categories. CLEAR_TOP clears any activities above an
		        // existing instance of it.
		        Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
		        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

		        if (launchIntent.getCategories() != null) {
		            for (String category : launchIntent.getCategories()) {
		            	intentToLaunchThisActivityFromNotification.addCategory(category);
		            }
		        }

		        // build PendingIntent used to open this activity from
		        // Notification
		        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
		                intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
		        
				// startDownloadServiceIfRequired checks the files itself and returns
				// NO_DOWNLOAD_REQUIRED when nothing is needed. Only otherwise is the stub created
				// and connected, so when no download is needed mDownloaderClientStub stays null
				// and onResume and onStop skip it.
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ObbDownloadService.class);

				Log.i(TAG_OBB, "downloadObb 0 "+startResult);

				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
		            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ObbDownloadService.class);
					mDownloaderClientStub.connect(this);
					showLoadDialog();
					
					Log.i(TAG_OBB, "downloadObb 0 "+startResult);
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG_OBB, "Cannot find own package! MAYDAY!");
				e.printStackTrace();
			} catch(Throwable t){
				Log.v(TAG_OBB, t.getMessage());
			}
	}
	
	 /**
	  * For each listed file, it tries doesFileExist_ByDef and then doesFileExist, each with the
	  * file's expected size. It returns false as soon as one file is found by neither check, so
	  * with the single entry, true means the main file was found in one of the two places.
	  */
	 boolean  expansionFilesDelivered() {

		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
			Log.i(TAG_OBB, "expansionFilesDelivered: "+fileName);
			if (!Helpers.doesFileExist_ByDef(this, fileName, xf.mFileSize, false) && !Helpers.doesFileExist(this, fileName, xf.mFileSize, false)){
				Log.d(TAG_OBB, "file not exist");
				return false;
			}
		}
		Log.d(TAG_OBB, "file exist");
		return true;
	}

	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	public void requestPermissions()
    {
        // Runtime permissions exist only from API 23; on older versions they are granted at
        // install, so the method returns at once and no permission result callback follows.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        {
            return;
        }
        String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
        };
        // The result arrives in onRequestPermissionsResult with
        // REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS.
        this.requestPermissions(permissions, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
    }
	
    public boolean isMainThread() {
		// True only on the thread whose looper is the main looper, which is the UI thread.
		return Looper.getMainLooper() == Looper.myLooper();
	}
    
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		LoggerTool.i("welnoria", "onCreateView");
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests 5/6/5 bits of red, green and blue, no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	@Override
    protected void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent);
	    LoggerTool.i(TAG, "onNewIntent");  
	    // setIntent makes later getIntent calls, such as the one in StartDownloadObb, return this
	    // newest intent instead of the one that first launched the activity.
	    setIntent(intent);
		MyPlatform.onNewIntent(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Request 99 carries a chosen image URI. It is turned into a file path through the
		// MediaStore DATA column.
		if (requestCode == 99) {
			
			if(intent==null) return;
			
			Uri uri = intent.getData();
			
			String[] proj = {MediaStore.Images.Media.DATA};
			Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
			
			// When the intent is null, or the query returns no cursor, the method returns early,
			// so MyPlatform.onActivityResult is not called for that result.
			if (cursor == null) {
				Toast.makeText(getApplicationContext(), "请选择本地图片", Toast.LENGTH_SHORT).show();
				return;
			}
			
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			
			final String img_path = cursor.getString(columnIndex);
			cursor.close();
			
			LoggerTool.e("img_path=>", img_path);
			
			// The path is delivered after a 1000 ms delay on the main looper, then passed to the
			// GL thread through runOnGLThread, where MyPlatform.pfSendPicPath is called.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnGLThread(new Runnable() {
						@Override
						public void run() {
							MyPlatform.pfSendPicPath(img_path);
						}
					});
				}
			}, 1000);
			
		}
		
		// Every other request code, and a request 99 that gets this far, is forwarded to
		// MyPlatform. super.onActivityResult is not called from this override.
		MyPlatform.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Gives outside callers a way to reach the base class's onActivityResult, which the override
	 * above does not call.
	 */
	public void callSuperActivityReslut(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode,resultCode, intent);
	}

	@Override
	protected void onResume() {
		LoggerTool.i("welnoria", "onResume");
		// The stub is disconnected in onStop and reconnected here, so download callbacks reach the
		// activity only while it is started.
		if(mDownloaderClientStub != null){
			Log.d(TAG,"mDownloaderClientStub.connect");
			mDownloaderClientStub.connect(this);
		}
		super.onResume();
		MyPlatform.onResume();

		// Acquired here and released in onPause, so the full wake lock is held only while the
		// activity is in the foreground.
		if(null != wakeLock)
		{
			wakeLock.acquire();
		}
	}
	
	@Override
	protected void onPause() {
		LoggerTool.i("welnoria", "onPause");
		super.onPause();

		if(null != wakeLock)
		{
			wakeLock.release();
		}
		
		MyPlatform.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LoggerTool.i("welnoria", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		MyPlatform.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		LoggerTool.i("welnoria", "onDestroy");
		super.onDestroy();

		// Both receivers were registered in onCreate, and each is unregistered here through the
		// activity's context.
		if(mbatteryReceiver!=null && batteryReceiver !=null ){
			this.getContext().unregisterReceiver(mbatteryReceiver);
			this.getContext().unregisterReceiver(batteryReceiver);
		}
		MyPlatform.destroy();
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG,"OnStop");
		if(mDownloaderClientStub != null){
			Log.d(TAG,"mDownloaderClientStub.disconnect");
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
		MyPlatform.onStop();
	}

	@Override
	protected void onStart() {

		super.onStart();
		MyPlatform.onStart();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		MyPlatform.onRestoreInstanceState(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MyPlatform.onSaveInstanceState(outState);
	}

	/**
	 * Builds a proxy to the download service from its Messenger and hands it the stub's Messenger,
	 * so state and progress updates are sent back to this activity. If no stub exists, the
	 * connection is ignored.
	 */
	@Override
	public void onServiceConnected(Messenger m) {
		Log.d(TAG_OBB,"mDownloaderClientStub has connect");
		if(mDownloaderClientStub == null){
			return;
		}
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		Log.d(TAG_OBB, "mDownloaderClientStub state = "+newState);
		// State 5 is the only value acted on: it publishes the file path and closes the dialog.
		// Every other state is only logged.
		if(newState == 5){
			Log.d(TAG_OBB,"download finish");
			setObbPath();
			dismissLoadingDialog();
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Log.d(TAG_OBB, "mDownloaderClientStub downlaod progress = "+progress.mOverallProgress+" total = "+progress.mOverallTotal);
		// The multiplication happens in long arithmetic before the division, so the result does
		// not round down to 0. For example, 191432580 of 382865160 bytes gives 19143258000 /
		// 382865160 = 50, shown as "50%".
		setMessageToDialog(String.valueOf(progress.mOverallProgress*100L/progress.mOverallTotal)+"%");
	}
	
	private void setObbPath(){
		// The path is worked out only while obbFilePath is still empty, and the _ByDef location is
		// preferred over the other one. If neither check finds the file, the empty string is still
		// passed to setMainObbPath.
		if(obbFilePath == ""){
			for (XAPKFile xf : xAPKS) {
				String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
				if (Helpers.doesFileExist_ByDef(this, fileName, xf.mFileSize, false)){
					obbFilePath = Helpers.generateSaveFileName_ByDef(this, fileName);
				}else if (Helpers.doesFileExist(this, fileName, xf.mFileSize, false)){
					obbFilePath = Helpers.generateSaveFileName(this, fileName);
				}
			}
		}
		Log.i(TAG_OBB, "setObbPath:"+obbFilePath);
		Cocos2dxHelper.setMainObbPath(obbFilePath);
	}
	
	public void showLoadDialog(){
		// The dialog is reused while it exists and cannot be cancelled, so only
		// dismissLoadingDialog removes it. That method also clears the field, so the next call
		// builds a new dialog.
		if(loadDialog==null) loadDialog = new ProgressDialog(this);
		
		loadDialog.setTitle("download data file");
		loadDialog.setCancelable(false);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				loadDialog.show();
			}
		});
	}
	
	private void setMessageToDialog(final String msg){
		// Posting to the UI thread lets these helpers be called from any thread. The null check
		// ignores messages that arrive after the dialog has been dismissed.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(loadDialog!=null) loadDialog.setMessage(msg);
			}
		});
	}
	
	private void dismissLoadingDialog(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(loadDialog!=null){
					loadDialog.dismiss();
					loadDialog=null;
				}
			}
		});
	}
	
	private void doInit(){
		LoggerTool.i("welnoria", "doInit");
		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// The wake lock is only created here; it is taken in onResume and released in onPause.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		
		MyPlatform.initSDK(this);
		
		LoggerTool.i("welnoria", "doInit end");
	}
	
	/**
	 * Only reads: it returns true when libceapon.so is absent from the APK's native library
	 * directory and copies nothing.
	 */
	public boolean copySoLibrary(){
		 File f1 = new File (this.getApplicationInfo().nativeLibraryDir+File.separator+"libceapon.so");
         return !f1.exists();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyPlatform.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // MyPlatform sees every result first. Only the first permission in the array,
        // WRITE_EXTERNAL_STORAGE, decides whether the expansion file check starts, even if the
        // other permissions were denied.
        switch (requestCode) {
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					downloadObb();
				}
				return;
			}
        }
    }

	/**
	 * Inner receiver that turns the battery intent's level and scale into blevel. For example,
	 * level 45 with scale 100 gives 0.45; a missing level reads as 0, giving 0.0.
	 */
	class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 判断它是否是为电量变化的Broadcast Action
			if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// 得到目前的电量
				int level = intent.getIntExtra("level", 0);
				// 得到最大得电量
				int scale = intent.getIntExtra("scale", 100);
				
				// 把它转成0到1的比例：
				blevel = level / (float)scale;
				
				LoggerTool.i("welnoria", "level/(float)scale:"+blevel);
			}
			
		}
	}

}
