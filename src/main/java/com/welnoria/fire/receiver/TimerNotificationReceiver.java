/*
 * Posts a scheduled local notification when its alarm broadcast arrives, and re-arms the alarm if
 * it repeats. onReceive copies the intent extras into fields, and notifyOnJellyBean builds the
 * notification from those fields. After that, a one-shot alarm removes its id from a
 * comma-separated list in shared preferences, while a repeating alarm computes its next daily or
 * weekly time and schedules a copy of the same intent. The fields hold state for a single
 * broadcast, so notifyOnJellyBean only makes sense after onReceive has filled them.
 */
package com.welnoria.fire.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.welnoria.fire.utils.LoggerTool;
import com.welnoria.fire.utils.SharedPreferencesUtil;

import java.util.Calendar;

/**
 * 定时通知的广播接收器
 */
public class TimerNotificationReceiver extends BroadcastReceiver {

    /**
     * These keys name the intent extras that whoever schedules the alarm must set; each one is
     * read back in onReceive.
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
    private int notificationId;

    public void notifyOnJellyBean() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // The channel id is TAG. Creating a channel again with the same id on each notification is
        // allowed and doesn't add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(TAG,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, TAG);
        } else {
            builder = new Notification.Builder(context);
        }
        // The small icon falls back in order: the extra, then the app icon, then a platform info
        // icon, because a notification needs a non-zero small icon.
        int icon = smallIcon != 0 ? smallIcon : context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        // Tapping the notification opens the app's launcher activity. Using notificationId as the
        // request code keeps the PendingIntents of different notifications apart.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        // Posting again with the same notificationId replaces the earlier notification instead of
        // adding a new one.
        nm.notify(notificationId, builder.build());
    }

    //当通知注册的alarm到时时，接收广播的处理动作
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        alarmId = intent.getIntExtra(ALARM_ID, 0);
        // When no separate notification id is given, the alarm id is used.
        notificationId = intent.getIntExtra(NOTIFICATION_ID, alarmId);
        isLoop = intent.getBooleanExtra(IS_LOOP, false);
        // A missing day of week reads as 0, which is outside SUNDAY..SATURDAY, so the alarm
        // repeats daily.
        nextTriggerDayOfWeek = intent.getIntExtra(NEXT_TRIGGER_DAY_OF_WEEK, 0);
        nextTriggerHour = intent.getIntExtra(NEXT_TRIGGER_HOUR, 0);
        nextTriggerMinute = intent.getIntExtra(NEXT_TRIGGER_MINUTE, 0);
        title = intent.getStringExtra(TITLE);
        message = intent.getStringExtra(MESSAGE);
        smallIcon = intent.getIntExtra(SMALL_ICON, 0);
        largeIcon = intent.getIntExtra(LARGE_ICON, 0);
        LoggerTool.i(TAG, "alarm " + alarmId + " loop=" + isLoop + ": " + title);
        notifyOnJellyBean();
        if (!isLoop) {
            removeAlarmIdInShare();
            return;
        }
        // Next trigger: the given day of week (Calendar.SUNDAY..SATURDAY; any other value means
        // every day) at the given hour and minute, strictly after now.
        boolean weekly = nextTriggerDayOfWeek >= Calendar.SUNDAY && nextTriggerDayOfWeek <= Calendar.SATURDAY;
        // Example, daily at 9:30 when it is now 10:00: today's 9:30 has passed, so the loop moves
        // it to tomorrow at 9:30. Setting DAY_OF_WEEK stays within the current week, which may
        // land in the past; in that case the loop adds 7 days.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, nextTriggerHour);
        next.set(Calendar.MINUTE, nextTriggerMinute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (weekly) {
            next.set(Calendar.DAY_OF_WEEK, nextTriggerDayOfWeek);
        }
        // The comparison is <=, so a time equal to now is also pushed forward, which keeps the
        // alarm from firing twice at once.
        while (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_YEAR, weekly ? 7 : 1);
        }
        // Copying the incoming intent keeps every extra, including IS_LOOP, so the next firing
        // repeats the same way.
        Intent again = new Intent(intent).setClass(context, TimerNotificationReceiver.class);
        // The same alarmId request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
        // set() replaces any alarm still pending for this id.
        PendingIntent operation = PendingIntent.getBroadcast(context, alarmId, again,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), operation);
    }

    /** The ids of pending alarms are kept comma-separated under ALARM_ID_IN_SHARE. */
    private void removeAlarmIdInShare() {
        // Example: a stored value of "3,7, 12" with alarmId 7 becomes "3,12". Empty entries are
        // dropped, and an empty stored value stays empty.
        String ids = SharedPreferencesUtil.getSharedPrefencesData(context, ALARM_ID_IN_SHARE, "");
        StringBuilder kept = new StringBuilder();
        for (String id : ids.split(",")) {
            id = id.trim();
            if (id.length() > 0 && !id.equals(String.valueOf(alarmId))) {
                kept.append(kept.length() > 0 ? "," : "").append(id);
            }
        }
        SharedPreferencesUtil.setDataSharedPrefences(context, ALARM_ID_IN_SHARE, kept.toString());
    }
}
