package com.welnoria.fire.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 定时通知的广播接收器
 */
public class TimerNotificationReceiver extends BroadcastReceiver {

    /**
     * Keys for timer intent extras. The scheduling side and this receiver must use the same
     * strings.
     */
    public static final String ALARM_ID = "alarm_id";//每个定时器的id
    public static final String IS_LOOP = "is_loop";
    public static final String NEXT_TRIGGER_HOUR = "next_trigger_hour";
    public static final String NEXT_TRIGGER_MINUTE = "next_trigger_minute";
    public static final String NEXT_TRIGGER_DAY_OF_WEEK = "next_trigger_day_of_week";
    public static final String ALARM_ID_IN_SHARE = "alarm_id_in_share";//存在SharedPreferences中的TimerNotificationReceiver的id 临时
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String SMALL_ICON = "small_icon";
    public static final String LARGE_ICON = "large_icon";
    public static final String TAG = "TimerNotification";

    /**
     * Declared in the manifest, a receiver is created anew for each broadcast. These fields carry
     * nothing between alarms.
     */
    private int alarmId;
    private Context context;
    private boolean isLoop;
    private int largeIcon;
    private String message;
    private int nextTriggerDayOfWeek;
    private int nextTriggerHour;
    private int nextTriggerMinute;
    private int smallIcon;
    private String title;

    public void notifyOnJellyBean() {

    }

    //当通知注册的alarm到时时，接收广播的处理动作
    @Override
    public void onReceive(Context context, Intent intent) {

    }

    private void removeAlarmIdInShare() {

    }
}
