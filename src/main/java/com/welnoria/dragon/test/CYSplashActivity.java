/*
 * Shows a full-screen splash image that grows from its centre over SPLASH_DISPLAY_LENGTH ms. After
 * a further one-second pause on a background thread, it starts Fire on the UI thread and finishes
 * itself. On resume and on each new intent, the current intent is passed to IGGMessageMarker and
 * its messageId and messageState extras are then overwritten.
 */
package com.welnoria.dragon.test;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvitia.sdk.push.IGGMessageMarker;

public class CYSplashActivity extends Activity {
	private static final String TAG = "CYSplashActivity";
	private static final long SPLASH_DISPLAY_LENGTH = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 无title..
		Window window = getWindow();
		// requestFeature must come before setContentView at the end of onCreate; Android throws an
		// AndroidRuntimeException if a window feature is requested after content has been added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// 设置背景
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		// 动画效果
		ImageView image = new ImageView(this);
		image.setLayoutParams(lp);
		Resources res = getApplicationContext().getResources();
		// The drawable is found by name at runtime. If no "splash_bg" drawable exists,
		// getIdentifier returns 0 and setBackgroundResource(0) leaves the view with no background.
		int splash_bg_id = res.getIdentifier("splash_bg", "drawable",
				getPackageName());
		image.setBackgroundResource(splash_bg_id);

		// Grows from 0 to full size about the view's centre.
		ScaleAnimation animation_scale = new ScaleAnimation(0.0f, 1.0f, 0.0f,
				1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// 500 ms of growth plus the 1000 ms sleep in the listener gives about 1.5 s before Fire is
		// launched.
		animation_scale.setDuration(SPLASH_DISPLAY_LENGTH);

		// 设置动画效果监听
		animation_scale.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// The pause runs on its own thread so the UI thread is not blocked, and the
				// activity switch is posted back with runOnUiThread. If the sleep is interrupted,
				// only the stack trace is printed and Fire is never started.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Intent mainIntent = new Intent();
									mainIntent.setClass(CYSplashActivity.this,
											Fire.class);

									// Calling finish right after startActivity drops the splash
									// from the back stack, so pressing back in Fire does not
									// return here.
									startActivity(mainIntent);

									// 结束此Activity
									CYSplashActivity.this.finish();
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
		image.startAnimation(animation_scale);
		setContentView(image);
	}

	/**
	 * Back presses are swallowed, so the splash cannot be closed before it hands off to Fire.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 确认是否需要更改状态栏的信息
		IGGMessageMarker.onMessageUpdateState(intent);
		clearIntentInfos(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 确认是否需要更改状态栏的信息
		IGGMessageMarker.onMessageUpdateState(getIntent());
		// 清除下intent数据
		clearIntentInfos(getIntent());
	}

	/**
	 * 清除上个intent数据
	 */
	private void clearIntentInfos(Intent intent) {
		// Changes the extras on the given Intent object itself. Since onResume passes getIntent(),
		// later resumes see "" and "0" here instead of the values the activity was started with.
		intent.putExtra("messageId", "");
		intent.putExtra("messageState", "0");
	}
}
