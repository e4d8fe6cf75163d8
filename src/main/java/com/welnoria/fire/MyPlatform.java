/*
 * Connects a Cocos2d-x game's native code to its Android activity through static methods. Native
 * declarations carry values in both directions, while Java methods handle SDK login, pay and
 * lifecycle calls, voice recording and playback, zip extraction, log upload and a restart prompt
 * after a library update. initSDK must run first: it stores the activity in cpGame and creates
 * platFromHelper, which most other methods read. Calls into native code are posted to the GL
 * thread, dialogs and toasts go to the UI thread, and blocking work runs on its own threads,
 * sharing static fields such as mRecorder, thread and downloadThread.
 */
package com.welnoria.fire;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.welnoria.dragon.test.Fire;
import com.welnoria.fire.utils.CommonUtil;
import com.welnoria.fire.utils.ConfigUtils;
import com.welnoria.fire.utils.F;
import com.welnoria.fire.utils.LoggerTool;
import com.welnoria.fire.utils.PhoneHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public class MyPlatform
{

    //private.
    private static String TAG = "MyPlatform";
    /**
     * Activity passed to initSDK; several methods cast it to Fire to reach runOnGLThread, so on
     * those paths it must be a Fire instance.
     */
    private static Activity cpGame;
    /**
     * Set by initSDK from PlatFromHelper.getInstance(); methods that call it without a null check
     * assume initSDK succeeded.
     */
    private static PlatFromHelper platFromHelper;

    //音频相关
    /**本地语音缓存路径*/
    private static String rootName =  Cocos2dxHelper.getCocos2dxWritablePath() + "/tmpVoice/";
    /**
     * Full path of the clip being recorded (rootName plus sname); pfsendVoice hands it to native
     * code together with sname.
     */
    private static String NewAudioName = "";
    /**缓存文件名称：pid-时间戳.amr*/
    private static String sname;
    //播放音频的线程
    private static Thread thread = null;
    //unzip线程
    private static Thread downloadThread = null;
    /**
     * True from the start of the unzip thread until its finish message is handled on the GL
     * thread, which clears it along with downloadThread; while it is true, further pfUnZipFile
     * calls start nothing.
     */
    private static boolean downloadThreadIsRun = false;
    /**录音MediaRecorder*/
    private static MediaRecorder mRecorder = null;
    /**
     * Starts true; testRecord sets it false when the probe recording fails or the device has no
     * light sensor, and isPermissionRecord reports it.
     */
    private static boolean bPermissionRecord =true;
    /**
     * Name of the clip most recently passed to pfPlaysound, used to tell native code that a clip
     * cut short by a newer one has ended.
     */
    private static String soundfilename="";
    private static String userName = null;

    //当前serverId
    private static int serverId;
    //public.
    //安装包名称
	public static String installapkname;
	//正在升级
	private static boolean isPowerUpdate = true;
	/**
	 * Stores the activity, creates and initialises the helper, then pushes channel, platform,
	 * paths, package, device, phone, network and time-zone details into native code before probing
	 * the microphone. If getInstance returns null it logs and returns at once, leaving all of
	 * these native values unset.
	 */
	public static void initSDK(Activity cpActivity)
    {
        F.d( "SDK init");
        cpGame = cpActivity;
	    //创建对象
        platFromHelper = PlatFromHelper.getInstance();
        if(platFromHelper == null)
        {
            F.e( "SDK init failed!");
            return;
        }
        //SDK初始化
        Log.d(TAG,"platFromHelper.init begin");
        platFromHelper.init(cpGame);
        Log.d(TAG,"platFromHelper.init end");
        //获取APK路径
		PhoneHelper.getAPKPath(cpGame);
		//获取渠道
		pfSetChannelId(PlatFromHelper.getChannelId());
		//设置平台id，1 为安卓
		pfSetPlatformId(1);
		//外部存储路径
		pfSetExtWritePath(PlatformConf.extWritePath);
		//包名
		pfSetPackageName(cpGame.getPackageName());

		//获取deviceid值(6.0以上需要权限)
        if(checkHasPermission(Manifest.permission.READ_PHONE_STATE)) {
            // Reached only when READ_PHONE_STATE is granted, or always below Android 6.0;
            // otherwise the fixed id android-0 is sent instead.
            TelephonyManager telephonyManager = (TelephonyManager) cpGame.getSystemService(Context.TELEPHONY_SERVICE);
            LoggerTool.i(TAG, "deviceId: " + telephonyManager.getDeviceId());
            pfSetDeviceId("android-" + telephonyManager.getDeviceId());
        }else{
            pfSetDeviceId("android-0");
            Log.d(TAG,"deviceId:0");
        }
		LoggerTool.i(TAG,"android.os.Build.SERIAL="+Build.SERIAL);
		pfSetPhoneInfo( PhoneHelper.getPhoneInfo(cpGame) );
		LoggerTool.i(TAG, PhoneHelper.getPhoneInfo(cpGame));
		pfSetAndroidId(CommonUtil.getAndroidId(cpActivity));
		pfSetNetworkIp(CommonUtil.getDeviceIps());
		pfSetTimeZone(CommonUtil.getTimeZone());

		//检测录音权限
		testRecord();
    }

    //检测权限
    public static boolean checkHasPermission(String permission) {
        // Below Android 6.0 permissions are granted at install time, so the runtime check is
        // skipped and true is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (cpGame.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**检测录音权限*/
    public static void testRecord(){
        // Probes the microphone by recording into a throwaway file named with the current seconds
        // value; a failure at prepare, start or the delayed stop marks bPermissionRecord false.
        String audio_cache_path = Cocos2dxHelper.getCocos2dxWritablePath() + "/"
                + getTimeMap() + ".amr";
        try{
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setOutputFile(audio_cache_path);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try {
                mRecorder.prepare();
            } catch (IOException e) {
                // Returning here also skips the light-sensor check at the end of the method.
                mRecorder.release();
                mRecorder = null;
                bPermissionRecord = false;
                LoggerTool.i(TAG, "prepare() failed");
                return ;
            }
            mRecorder.start();
            LoggerTool.i("welnoria", "prepare() failed12");
            // The Handler is bound to the calling thread's Looper, so the stop below runs on that
            // thread about 1000 ms later, after testRecord has already returned.
            Handler handle = new Handler();
            handle.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    //1秒后停止测试录音，停止失败则视为没有录音权限
                    try {
                        // MediaRecorder.stop throws a RuntimeException when no valid audio was
                        // received, which sends control to the catch below.
                        mRecorder.stop();
                        mRecorder.release();
                        mRecorder = null;
                    }catch(Exception e)
                    {
                        mRecorder.release();
                        mRecorder = null;
                        bPermissionRecord = false;
                        LoggerTool.i(TAG, "prepare() failed1234");
                    }
                }
            }, 1000);
        }catch(Exception e)
        {
            mRecorder.release();
            mRecorder = null;
            bPermissionRecord = false;
            LoggerTool.i(TAG, "prepare() failed1234");
        }
        // A device without a light sensor is also treated as unable to record, whatever the probe
        // finds; this runs before the delayed stop does.
        if (notHasLightSensorManager())
            bPermissionRecord = false;
    }

    /**按下录音按场景*/
    public static void pfRecordsound(){
        // The body runs on the GL thread: it raises the native sound flag, builds the name
        // pid-seconds.amr under rootName and starts recording there; pfStopRecord or pfsendVoice
        // must follow to stop and free the recorder.
        LoggerTool.i(TAG, "pfEnterstartTalk::");
        ((Fire) cpGame).runOnGLThread(new Runnable()
        {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            public void run()
            {
                 pfsetsound(true);
                 // getTimeMap keeps the first ten digits of the millisecond clock, so a clock of
                 // 1234567890123 with pid 42 gives 42-1234567890.amr.
                 sname = pfGetPid()+"-"+getTimeMap() + ".amr";
                NewAudioName =rootName +sname;
                LoggerTool.e(TAG, "pfRecordsound: sname="+sname );
                LoggerTool.e(TAG, "pfRecordsound: pfGetPid="+pfGetPid() );
                try{
                    mRecorder = new MediaRecorder();
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    mRecorder.setOutputFile( NewAudioName);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    try {
                        mRecorder.prepare();
                    } catch (IOException e) {
                        LoggerTool.i(TAG, "prepare() failed");
                    }
                    //系统开始录音
                    mRecorder.start();

                }catch(Exception e)
                {
                        // Any failure frees the recorder and clears the native sound flag that was
                        // raised at the start of this run.
                        mRecorder.release();
                        mRecorder = null;
                        pfsetsound(false);
                        LoggerTool.i(TAG, "prepare() failed1234");
               }
                LoggerTool.i(TAG, "pfEnterstartTalk::12");
            }
        });
    }

	/**
	 * Looks for libceapon.so directly inside soFilePath (the name is appended without a separator,
	 * so the path must end with one), copies it into the app's private libs directory, deletes the
	 * source and asks the user to restart. The copy runs on a new thread, so the empty string is
	 * returned at once.
	 */
	public static String pfOnUpdateSoSuccess(final String soFilePath)
    {
        new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String localPath = Cocos2dxHelper.getCocos2dxWritablePath();
				LoggerTool.v(TAG, "LazyBandingLib localPath:" + localPath);
				String newso =soFilePath+"libceapon.so";
				File file = new File(newso);
				// No file means nothing to install, so no dialog is shown.
				if (!file.exists())
				{
					LoggerTool.d(TAG, "run: 无so更新");
					return ;
				}
                // Context.getDir returns the app-private libs directory, creating it if it does
                // not exist yet.
                File targetFile = cpGame.getDir("libs",Context.MODE_PRIVATE);
				if(PhoneHelper.copyFile(file.getPath(), targetFile.getPath() + File.separator + "libceapon.so"))
				{
					LoggerTool.e(TAG, "run: restartPackage");
					// The source is deleted only after a successful copy; a failed copy leaves it
					// in place and shows no dialog.
					file.delete();
					cpGame.runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
                            LoggerTool.e(TAG, "run: restartPackage");
							// Resource ids are looked up by name at run time; getIdentifier
							// returns 0 for a missing name, and any 0 here selects the built-in
							// English dialog.
							int titleResID = 0, contentResID = 0, confirmResID = 0;
							try{
								titleResID = cpGame.getApplicationContext().getResources().getIdentifier("cyhd_restart_dialog_title", "string", cpGame.getPackageName());
								contentResID = cpGame.getApplicationContext().getResources().getIdentifier("cyhd_restart_dialog_content", "string", cpGame.getPackageName());
								confirmResID = cpGame.getApplicationContext().getResources().getIdentifier("cyhd_restart_dialog_confirm", "string", cpGame.getPackageName());
							}catch (Exception e){
                                LoggerTool.e(TAG, "run: 获取android资源失败");
                            }
							// The built-in text is also used whenever isPowerUpdate is false, even
							// if all three resources exist.
							if(titleResID == 0 || contentResID == 0 || confirmResID == 0 || !isPowerUpdate)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(cpGame);
								builder.setTitle("Tip").setMessage("Version content update,Please restart the game")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												PhoneHelper.restartAPP(cpGame.getApplicationContext(), 0);
											}
										});
								AlertDialog dialog = builder.create();
								// Not cancelable, so the only way out is the button, which
								// dismisses the dialog and restarts the app.
								dialog.setCancelable(false);
								dialog.show();
							}
							else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(cpGame);
                                builder.setTitle(titleResID).setMessage(contentResID)
                                        .setPositiveButton(confirmResID, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                PhoneHelper.restartAPP(cpGame.getApplicationContext(), 0);
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.setCancelable(false);
                                dialog.show();
                            }
						}
					});
				}
			}
		}).start();
		return "";
	}

	/**SDK带数据*/
	public static void pfOperateWithValue(int what, String data)
	{
        // Passes the code and its payload straight to the helper without interpreting either.
        F.d( "pfOperateWithValue : id = "+ what +"  value = "+ data);
		platFromHelper.pfOperateWithValue(what, data);
	}

	/**SDK不带数据*/
	public static void pfOperate(int nWhat )
	{
        F.d( "mp pfOperate id : " +nWhat);
		// Some codes get local handling first; after the switch every code, handled or not, is
		// also forwarded to platFromHelper.gameOperate when the helper exists.
		switch( nWhat ) {
            case 1://跳转url
            	// Opens the native URL in a browser and then calls pfExit.
            	openDownload(true);
            	break;
            //弹退出提示
            case 2:
                cpGame.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        F.d("onExit");
                        platFromHelper.showExit();
                    }
                });
                break;
            case 4:
                F.d("OP_LOGOUT,弃用");
                //弃用，继续按进入服务器处理
            //登录进游戏
            case 18:
                F.d("enter server");
                if(platFromHelper != null){
                    platFromHelper.onEnterServer();
                }
                break;
            //上传文件
            case 5://打包日志
                // The log upload runs synchronously on the thread that called pfOperate.
                sendLog();
                break;
            case 6:
            	{
            		// Same as code 1 but leaves the app running.
            		openDownload(false);
            	}
            	break;
            case 8://安装包更新
            	PhoneHelper.patchAndInstallAPK(cpGame);
            	break;
            //从cocos中安装apk
            case 9:
            	PhoneHelper.installAPKIfNeeded(cpGame);
            	break;
                //创建角色
            case 10:
                F.d("create role");
                if(platFromHelper != null){
                    platFromHelper.onCreateRole();
                }
            	break;
            case 22:
                F.d("level up ");
                if(platFromHelper != null){
                    platFromHelper.onLevelUp();
                }
                break;
            case 12:
                F.d(" enter game");
                if(platFromHelper != null){
                    platFromHelper.onEnterGame();
                }
                break;
            //切换账号
            case 17:
                F.d("switch account");
                if(platFromHelper != null){
                    platFromHelper.switchAccount();
                }
                break;
            //服务器选择界面的返回按钮
            case 34:
                F.d("触发放服务器选择界面的返回按钮");
                if(platFromHelper != null){
                    // Code 34 reuses the account switch of code 17.
                    platFromHelper.switchAccount();
                }
                break;
            default:
                break;
        }
        if(platFromHelper != null){
            platFromHelper.gameOperate(nWhat);
        }
	}

	/** 停止录音，不调用pfPostSound*/
	public static void pfStopRecord() {
        LoggerTool.i("fire", "pfStoptalk::");
        pfsetsound(false);
		// Stopping right after start makes MediaRecorder.stop throw; the exception is only logged,
		// the recorder is still released and nothing is sent to native code.
		if (null != mRecorder) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				LoggerTool.i(TAG, "stop() failed");
			}
			mRecorder.release();
			mRecorder = null;
		}
		LoggerTool.i(TAG, "pfStoptalk13::");
	}

	/** 发送语音文件*/
	public static void pfsendVoice() {
		LoggerTool.i(TAG, "pfStoptalk::");
		pfsetsound(false);
		if (null != mRecorder) {
			try {
				mRecorder.stop();
				// pfPostSound runs only when stop succeeds, so a recording that cannot be stopped
				// cleanly is dropped; sname and NewAudioName come from the latest pfRecordsound.
				pfPostSound(sname, NewAudioName);
			} catch (RuntimeException e) {
				LoggerTool.i(TAG, "stop() failed");
			}
			mRecorder.release();
			mRecorder = null;
		}
		LoggerTool.i(TAG, "pfStoptalk13::");
	}

	/**语音播放*/
	public static String pfPlaysound(final String soundfile)
	{
		pfsetsound(true);
		LoggerTool.i(TAG, "pfPlaysound::"+ soundfile);
		// 将之前没有播完的声音停止掉
		if (null != thread && thread.isAlive()) {
			// The interrupt makes the old thread's next or current sleep throw
			// InterruptedException, which ends its loop without a second play-over notice; the
			// notice for the old clip is sent here instead.
			thread.interrupt();
			LoggerTool.i(TAG, "TZpfPlaysound::1");
			if ( !soundfilename.isEmpty() )
			{
				LoggerTool.i(TAG, "TZpfPlaysound::2");
				pfNoticeVoicePlayOver(soundfilename);    //如果前一个声音没有播放完成就接着播放了，则先关闭上一个
				LoggerTool.i(TAG, "TZpfPlaysound::3");
			}
		}
		LoggerTool.i(TAG, "TZpfPlaysound::4");
		// Stored before the new thread starts, so a later call can report this clip as ended if it
		// is cut short.
		soundfilename = soundfile;
		LoggerTool.i(TAG, "TZpfPlaysound::5");
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LoggerTool.i(TAG, "TZpfPlaysound::6");
				// soundfile is a name relative to rootName, the same folder recordings are written
				// to.
				String soundPath = rootName + soundfile;
				LoggerTool.i(TAG, "TZpfPlaysound::7");
				File sound_path = new File(soundPath);
				LoggerTool.i(TAG, "TZpfPlaysound::8");
				if( (soundfile != null) && (sound_path.exists()) ){
					LoggerTool.i(TAG, "TZpfPlaysound::9");
					MediaPlayer player = new MediaPlayer();
					try {
						LoggerTool.i(TAG, "TZpfPlaysound::10");
						// Each sleep is a point where an interrupt from a newer pfPlaysound call
						// ends this thread.
						Thread.sleep(500);
						LoggerTool.i(TAG, "TZpfPlaysound::11");
						player.setDataSource(soundPath);
						LoggerTool.i(TAG, "TZpfPlaysound::12");
						player.prepare();
						LoggerTool.i(TAG, "TZpfPlaysound::13");
						player.start();
						LoggerTool.i(TAG, "TZpfPlaysound::14");
						Thread.sleep(500);
						LoggerTool.i(TAG, "TZpfPlaysound::15");
						// Polls every 100 ms until playback ends, then tells native code the clip
						// is over and clears the sound flag.
						while (player.isPlaying()) {
							LoggerTool.i(TAG, "TZpfPlaysound::16");
							Thread.sleep(100);
							LoggerTool.i(TAG, "TZpfPlaysound::17");
						}
						LoggerTool.i(TAG, "TZpfPlaysound::18");
						pfNoticeVoicePlayOver(soundfile);
						LoggerTool.i(TAG, "TZpfPlaysound::19");
						pfsetsound(false);
						LoggerTool.i(TAG, "TZpfPlaysound::20");
					} catch (InterruptedException e) {
						// a newer pfPlaysound stopped this one and has told the game already
						LoggerTool.i(TAG, "TZpfPlaysound::interrupted");
					} catch (Exception e) {
						e.printStackTrace();
						LoggerTool.i(TAG, "TZpfPlaysound::21");
						pfNoticeVoicePlayOver(soundfile);
						LoggerTool.i(TAG, "TZpfPlaysound::22");
						pfsetsound(false);
						LoggerTool.i(TAG, "TZpfPlaysound::23");
					} finally {
						// Runs on every exit from the try, including interruption, so the player
						// is always released.
						player.release();
					}
				}else{
					//Toast需要在UI线程中显示
					cpGame.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(cpGame, "尚未下载到语音文件", Toast.LENGTH_LONG).show();
						}
					});
					LoggerTool.i(TAG, "TZpfPlaysound::24");
					// A missing file still produces a play-over notice and clears the sound flag,
					// as a finished clip would.
					pfNoticeVoicePlayOver(soundfile);
					LoggerTool.i(TAG, "TZpfPlaysound::25");
					pfsetsound(false);
					LoggerTool.i(TAG, "TZpfPlaysound::26");
				}
			}
		});
		LoggerTool.i(TAG, "TZpfPlaysound::27");
		thread.start();
		LoggerTool.i(TAG, "TZpfPlaysound::28");
		return "";
	}
	
	/**记录需要安装的安装包名称*/
	public static String pfnoticeinstallapk(String apkname)
	{
		// Only records the name in the public static field; the empty string is returned for the
		// caller on the native side.
		installapkname=apkname;
		return "";
	}
	
	/**请求登录*/
	public static void pfLoginRequest() {
        F.d( "SDK loginRequest");
	    //调用登录
        platFromHelper.showLogin();
	}

	/**用于游戏调起平台支付界面*/
	public static void pfPayRequest(int payType)
	{
        F.d( "onShowPay");
        // Numeric ids from native code are turned into strings by concatenating with an empty
        // string before all six values go to the helper.
        String aid = pfGetAid() +"";
        String pid = pfGetPid();
        String serverId = pfGetServerID() +"";
        String payId = pfGetPayId();
        String orderId = pfGetUMOrderID();
        F.d("支付信息 ：aid="+ aid + "  pid="+pid +"  serverId="+ serverId + "  appId="+ payId + "  orderId="+ orderId);
        //计费的时候给SDK数据
        platFromHelper.showPay(payType,aid,pid,serverId,payId,orderId);
	}

	private MyPlatform(){}
	
	private static String getTimeMap()
	{
		// Takes the first ten characters of the current epoch milliseconds, which for a
		// thirteen-digit clock is the value in whole seconds: 1234567890123 becomes 1234567890.
		return (""+new Date().getTime()).substring(0,10);
	}

    public static void platformPushNotifity(int channelId, String data) {
    }
	
	//格式化String，删除所有的空白分隔字符。
	public static String pfConvert(String objstring)
	{
		// Null becomes an empty string, so the result is never null.
		if (objstring==null)
			objstring="";
		LoggerTool.e(TAG, "toconvertname: "+objstring);
		// \p{Z} matches Unicode separator characters such as spaces and line or paragraph
		// separators; tabs and newlines are control characters outside this class and stay, so "a
		// b\tc" becomes "ab\tc".
		String reg="\\p{Z}+";
		//删除所有的空白字符
		objstring=objstring.replaceAll(reg, "");
		LoggerTool.e(TAG, "convertedname: "+objstring);
		return objstring;
	}

	private static void openDownload(final boolean closeApp)
	{
		((Fire) cpGame).runOnGLThread(  new Runnable()
		{
			public void run()
			{
				// pfGetUrl is a native call, hence the outer GL-thread post; the intent first
				// targets the stock browser activity, and the inner post starts it and, when
				// closeApp is true, calls pfExit afterwards.
				Uri uri = Uri.parse(pfGetUrl());
				final Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
				((Fire) cpGame).runOnGLThread(  new Runnable()
				{
					@Override
					public void run()
					{
						try {
							cpGame.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// no stock browser: any app that views the link
							intent.setComponent(null);
							cpGame.startActivity(intent);
						}
						if (closeApp)
							pfExit();
					}
				});
			}
		});
	}
	private static void sendLog() {
		// Sends the text from getLog as the body of an HTTP PUT to the address stored under
		// cyhd_crash_report_url in the configuration, or to a built-in default; the reply is read
		// fully and printed, and every failure is only printed.
		HttpURLConnection httpURLConnection = null;
		try
		{
			String httpUrl = ConfigUtils.getValueByProperty(cpGame, "cyhd_crash_report_url", "https://admin.crash-report.example/fire-ams/report/client/crash");
			URL url = new URL(httpUrl);
			httpURLConnection = (HttpURLConnection)url.openConnection();
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setRequestMethod("PUT");
			OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
			String LogContent = getLog();
			out.write(LogContent);
			out.flush();
			// getInputStream completes the request and throws an IOException for an HTTP error
			// status, which lands in the catch below.
			InputStream is = httpURLConnection.getInputStream();
			StringBuffer strBuf = new StringBuffer();
			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(is)); 
			while ((line = reader.readLine()) != null) 
			{
				strBuf.append(line);
			}
			out.close();
			reader.close();
			System.out.println(strBuf.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The connection is released whether the upload succeeded or failed.
			if (httpURLConnection != null)
				httpURLConnection.disconnect();
		}

	}
	private static String getLog()
	{
		// Starts with the phone info line, then appends the last 500 logcat lines (-d dumps and
		// exits, -t 500 limits the count, -v threadtime adds time and thread ids); on failure it
		// returns whatever was gathered so far.
		String logcontent = null;
		logcontent = PhoneHelper.getPhoneInfo(cpGame) + "\n";
	    Process process = null;
	    try {  
	        process = Runtime.getRuntime().exec(  
	                new String[] { "logcat", "-d", "-t", "500", "-v", "threadtime" });  
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(  
	                process.getInputStream()), 8096);  
	        String line = bufferedReader.readLine();  
	        while (line != null) {  
	            logcontent += line + "\n";  
	            line = bufferedReader.readLine();  
	        }  
	        bufferedReader.close();
	    } catch (Exception e) {  
	        e.printStackTrace();   
	    } finally {
	        if (process != null)
	            process.destroy();
	    }
	    return logcontent;
	}

	public static boolean isWifiConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) cpGame.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when the Wi-Fi network reports connected; a connection over any other
		// transport returns false.
		if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
			return true;
		return false;
	}

    /**
     * Each native method must be supplied by the game's native library; calling one before that
     * library is loaded throws UnsatisfiedLinkError.
     */
    public static native void pfLogout();

    public static native void pfSetExtWritePath(String extWritePath);

	public static native int pfGetAid();
	public static native String pfGetPid();
	public static native int pfGetBalance();
	public static native int pfGetVipLvl();
	public static native String pfGetServerName();
	public static native int pfGetServerID();
	public static native String pfGetPayId();
	public static native String pfGetPaySubject();
	public static native String pfGetPayGameSign();
	public static native String pfGetPayNotifyId();
	public static native String pfGetCreatTime();
	public static native String pfGetUMOrderID();
	public static native String pfGetPlayerName();
	public static native long pfGetLevelChangeTime();
    public static native int pfGetLvl();
    public static native int pfGetGender();
    public static native int pfGetJob();
    public static native long pfGetCombatNum();
    public static native String pfGetGuild();
	public static native String pfGetEnemyRoleIdList();
	public static native String pfGetFriendRoleIdList();
	public static native void pfLoginResponse(String puidstr, String atid);
	public static native void pfLoginRequest(String uidstr, String useridstr, String srtokenstr,int logintype);
	public static native void pfPayResponse(String orderstr);
    public static native void pfVideoFinish();
    public static native void pfExit();
    public static native String pfGetUrl();
    public static native String pfGetPatchFileName();
	public static native void pfsetsound( boolean bPlaySound);
	public static native void pfPostSound(String audioname, String NewAudioName);
	public static native String pfGetCommonDataString(String key);
	public static native String pfGetGuildInfo();
	public static native String pfGetChatMsg();
	//用于给SDK传输聊天信息
	public static void pfSendMessageToSDK() { platFromHelper.sendChatDataToSDK();}

    public static native void pfSetCommonDataString(String key, String value);
	public static native String pfGetChatTargetData();

	//公共UI接口
    public static native void pfSendCommonUIEvent(String data);
	/**
	 * Called by the playback code whenever a clip ends, fails, is missing or is replaced by a
	 * newer one.
	 */
	public static native void pfNoticeVoicePlayOver(String wavepathname);

    public static native void pfSetLoginExpired();


    //设置渠道号
    public static native void pfSetChannelId(int channelId);
    //设置渠道ID
    public static native void pfSetHCChannelId(String channelId);
    //设置渠道ID
    public static native void pfSetFullChannelId(String fullChannelName);
    //设置平台id
    public static native void pfSetPlatformId(int platformId);

    public static native void pfOpenPolicyPanel();
    public static native void pfSetDeviceId(String deviceid);
    public static native void pfSetPhoneInfo(String phoneinfo);
    public static native void pfSetAndroidId(String androidId);
    public static native void pfSetNetworkIp(String networkIp);
    public static native void pfSetTimeZone(String timeZone);

    public static native void pfSetPackageName(String packageName);

    //处理unzip的结果,错误为1，成功为0
    public static native void pfHandleMessageUnZipProgress(int Progress);
    public static native void pfHandleMessageUnzipMapPathName(String mapPathName);
    /**
     * Reached only through runGLThread_work type 0, which clears the unzip thread state before
     * calling it.
     */
    public static native void pfHandleMessageUnZipFinish(int errorcode);

    //用户输入的帐号
    public static native String pfGetUid();
    //获取语言id
    public static native int pfGetLanguageIdx();

    /**
     * Accepts the call and does nothing, as does pfselectGameSever below.
     */
    public static void pfLoginOutRequest() {
    }

    public static void pfselectGameSever(int serverIndex) {
    }

	public static void getSendPicPath()
	{
		//单张相片
		Intent intent=new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// The picker's reply is delivered to the activity's onActivityResult with request code 99.
		cpGame.startActivityForResult(intent, 99);
	}
	public static native void pfSendPicPath(String path);

	public static String playVideo(String videoPath){
		// The activity is handed to playvideo before playback starts; the empty string is returned
		// to the caller.
		playvideo.SetActivity((Fire)cpGame);
		playvideo.playVideo(videoPath);
		return "";
	}
	public static float getBatteryInfo(){
		// Returns a static value kept by Fire; no battery query happens here.
		return Fire.blevel;
	}
	public static boolean isPermissionRecord(){
		return bPermissionRecord;
	}
	public static boolean isBatteryCharging(){
		return Fire.bBatteryChanged;
	}
	
	
	/**
	 * Extracts the zip into the folder that contains it on one background thread, posting
	 * progress, map folder names and the result to native code on the GL thread. A call while an
	 * extraction is running returns without starting another, and the empty string is returned at
	 * once.
	 */
	public static String pfUnZipFile(final String fileName){
         F.d( "pfUnZipFile");
		if(downloadThread==null){
			downloadThread=new Thread(new Runnable() {
				@Override
				public void run() {
					LoggerTool.d(TAG,"run: ");
					long startTime = System.currentTimeMillis();
					ZipInputStream zipIn = null;
					BufferedOutputStream Bout = null;
					try{
			            System.out.println( "unzip:===>"+fileName);
			            zipIn=new ZipInputStream(new FileInputStream(fileName)); //输入源zip路径
						// Output goes to the zip's own folder: for /a/b/x.zip entries are written
						// under /a/b.
						String Parent= fileName.substring(0, fileName.lastIndexOf('/')); //输出路径（文件夹目录）
			            File Fout=null;
			            System.out.println( "unzip to:===>"+Parent);
			            int nFileCount = 0;
			            // First pass counts file entries: each entry adds one and each directory
			            // takes it back, so 3 files plus 1 folder give nFileCount 3, the divisor
			            // for percentages.
			            for(ZipEntry entry; (entry=zipIn.getNextEntry())!=null;nFileCount++){
							if(entry.isDirectory())
								nFileCount--;
						}
			            zipIn.close();
			            // A ZipInputStream cannot be rewound, so the zip is opened again for the
			            // extraction pass.
			            zipIn=new ZipInputStream(new FileInputStream(fileName));
			            // Reads through Bin end at the end of the current entry, and getNextEntry
			            // moves the underlying stream on to the next one.
			            BufferedInputStream Bin=new BufferedInputStream(zipIn);
			            int nPercent = 0, nLastPercent = 0, nUnzipCount = 0;

						startTime = System.currentTimeMillis();

			            String sMapName = "";

						for(ZipEntry entry; (entry=zipIn.getNextEntry())!=null;){

			            	if ( entry.isDirectory() )
			            		continue;

							Fout=new File(Parent,entry.getName());
							// An entry whose canonical path falls outside Parent, such as ../x,
							// aborts the whole extraction with an IOException, which is reported
							// as code 1.
							if(!isInsideFolder(new File(Parent), Fout)){
								throw new IOException("zip entry outside target folder: " + entry.getName());
							}
							// Missing parent folders are created; an existing file at the same
							// path is overwritten.
							if(!Fout.exists()){
								(new File(Fout.getParent())).mkdirs();
							}
							FileOutputStream out=new FileOutputStream(Fout);
							Bout=new BufferedOutputStream(out);
							int b;
							while((b=Bin.read())!=-1){
								Bout.write(b);
							}
							Bout.close();
							out.close();
							nUnzipCount++;

							//解压到 data-a/map/<地图名>/ 下的文件时通知地图名
							String aPath[] = entry.getName().split("/");
							// Example: data-a/map/forest/a.png splits into four parts, so forest
							// is posted the first time it differs from the previous map name;
							// data-a/map/x has only three parts and is skipped.
							if ( aPath.length > 3 &&
									"data-a".equals(aPath[0]) &&
									"map".equals(aPath[1]) )
							{
								if ( !sMapName.equals( aPath[2] ) ) {
									runGLThread_work(2, 0, aPath[2]);
								}
								sMapName = aPath[2];
							}

							// An interrupt during this pause ends the loop, and after the finally
							// block the thread still reports code 0.
							Thread.sleep(10);

							// Example: 7 of 40 files gives (int)17.5 = 17, and a message is posted
							// only when the whole percent changes; with no file entries this loop
							// body never runs.
							nPercent = (int)(100.0f*nUnzipCount/nFileCount);
							if (nPercent != nLastPercent) {
								runGLThread_work(1, nPercent, "");
								nLastPercent = nPercent;
							}
						}
						Bin.close();
						zipIn.close();

					}catch(FileNotFoundException e){
						e.printStackTrace();
						// Failures are posted to the main looper after 10 ms as finish code 1,
						// then the method returns so the code 0 report below is skipped.
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								runGLThread_work(0, 1, "");
							}
						}
				        	, 10);
						return;

					} catch(IOException e){
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								runGLThread_work(0, 1, "");
							}
						}
						, 10);
						return;
				    } catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						try {
							if (Bout != null)
								Bout.close();
							if (zipIn != null)
								zipIn.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					long endTime = System.currentTimeMillis();
                    
					// Reached after a full extraction or an interrupt; code 0 tells native code
					// the extraction is over.
					runGLThread_work(0, 0, "");
				}
			});
		}
		if (!downloadThreadIsRun) {
			downloadThread.start();
			downloadThreadIsRun = true;
		}
		return "";
	}
	
	private static boolean isInsideFolder(File base, File target) throws IOException
	{
		// Canonical paths resolve .. segments and symbolic links; the trailing separator keeps a
		// sibling such as /data/outx from matching /data/out.
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Type 0 means finished with nData as the error code, 1 means progress with nData as the
	 * percent, 2 carries a map name in name, and other types do nothing. Clearing downloadThread
	 * and downloadThreadIsRun under type 0 is what lets the next pfUnZipFile call build a fresh
	 * thread.
	 */
	static void runGLThread_work(final int nType, final int nData, final String name)
    {
        ((Fire) cpGame).runOnGLThread(  new Runnable()
        {
            @Override
            public void run()
            {
            	switch(nType ) {
					case 0:
                        downloadThreadIsRun = false; 
                        downloadThread = null;
                        pfHandleMessageUnZipFinish(nData);
						break;
					case 1:
						pfHandleMessageUnZipProgress(nData);
						break;
					case 2:
                        pfHandleMessageUnzipMapPathName( name );
						break;
            	}
            }
        });
    }
	
	public static Boolean notHasLightSensorManager() {
        // True when the system reports no default light sensor; testRecord uses this to mark
        // recording as unavailable.
        SensorManager sensorManager = (SensorManager) cpGame.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (null == sensor) {
            return true;
        } else {
            return false;
        }
    }

    public static void copyToClipboard(final String text) 
    {
		cpGame.runOnUiThread(	new Runnable() 
		{
			@Override
			public void run() 
			{
				// Runs on the UI thread; the label "Copied Text" only describes the clip, and the
				// pasted content is text.
				ClipboardManager clipboard = (ClipboardManager) cpGame.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Copied Text", text);
				clipboard.setPrimaryClip(clip);
			}
		});
    }
    
    
  	public static void setIGGGameID()
  	{
  		Log.d(TAG,"setIGGGameID java begin");
  		// This forwarder and the ones below call platFromHelper without a null check, so they
  		// require a successful initSDK.
  		platFromHelper.setIGGGameID();
  	}
    public static void loginThird(String igXml)
    {
    	platFromHelper.loginThird(igXml);
    }
    
    public static void bindThird(String igXml)
    {
    	platFromHelper.bindThird(igXml);
    }
    
    public static void requestAgreement()
    {
		Log.d(TAG,"Myplatform requestAgreement");
    	platFromHelper.requestAgreement();
    }
    
    public static void sendAdCustomEvent(String name)
    {
    	platFromHelper.sendAdCustomEvent(name);
    }
    
    public static void rechargeThird(int type, String igXml)
    {
    	platFromHelper.rechargeThird(type, igXml);
    }
  	public static void requestAppConfig()
  	{
		platFromHelper.requestAppConfig();
	}
  	
  	public static void openURLThird(String igXml)
  	{
		platFromHelper.openURLThird(igXml);
	}
  	
  	public static void translate(String str, String language)
  	{
  		platFromHelper.translate(str, language);
  	}


	//公共方法
	//Activity的生命周期 SDK部分需要
	public static void onNewIntent(Intent intent){
		// The lifecycle forwarders below skip the call while platFromHelper is null, so they do
		// nothing before initSDK has set it or after getInstance returned null.
		if(platFromHelper != null)
		platFromHelper.newIntent(intent);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		if(platFromHelper != null)
		platFromHelper.activityResult(requestCode, resultCode, data);
	}

	public static void onResume(){
		if(platFromHelper != null)
		platFromHelper.resume();
	}

	public static void onPause(){
		if(platFromHelper != null)
		platFromHelper.pause();
	}

	public static void onStop(){
		if(platFromHelper != null)
		platFromHelper.stop();
	}

	public static void destroy(){
		if(platFromHelper != null)
		platFromHelper.destroy();
	}

	public static void onStart(){
		if(platFromHelper != null)
		platFromHelper.start();
	}

	public static void onConfigurationChanged(Configuration newConfig){
		if(platFromHelper != null)
		platFromHelper.onConfigurationChanged(newConfig);
	}

	public static void onRestoreInstanceState(Bundle savedInstanceState){
		if(platFromHelper != null)
		platFromHelper.onRestoreInstanceState(savedInstanceState);
	}

	public static void onSaveInstanceState(Bundle outState){
		if(platFromHelper != null)
		platFromHelper.onSaveInstanceState(outState);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if(platFromHelper != null)
		platFromHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
