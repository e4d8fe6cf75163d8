package com.welnoria.fire.utils;

import android.util.Log;

/**
 * All output uses the tag "welnoria", with the caller's tag prefixed to the message.
 */
public class LoggerTool
{

	private static final String TAG = "welnoria";

	private static Boolean debug = true;

	/**
	 * INFO日志
	 */
	public static void i(String TAGME,final String content)
	{
		if (debug)
			Log.i(TAG, TAGME+" : "+content);
	}

	/**
	 * d, e and w all write at INFO level, so filtering by Logcat priority cannot separate them
	 * from i.
	 */
	public static void d(String TAGME,final String content)
	{
		if (debug)
			Log.i(TAG, TAGME+" : "+content);
	}

	public static void e(String TAGME,final String content)
	{
		if (debug)
			Log.i(TAG, TAGME+" : "+content);
	}

	/**
	 * VERBOSE日志
	 */
	public static void v(String TAGME,final String content)
	{
		if (debug)
			Log.v(TAG, TAGME+" : "+content);
	}

	/**
	 * WARN日志
	 */
	public static void w(String TAGME,final String content)
	{
		if (debug)
			Log.i(TAG, TAGME+" : "+content);
	}

}
