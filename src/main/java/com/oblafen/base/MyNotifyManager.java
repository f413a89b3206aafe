/*
 * Creates and queries the notification channels used for call alerts, and posts and cancels
 * notifications through the NotificationManagerCompat returned by Utils. On Android O and later,
 * initializate removes obsolete channel ids, then createNotificationChannel builds the call group,
 * a single incoming-call channel whose id depends on DeviceHelper.isVivo(), and a quiet
 * call-status channel. The check and should* methods read back whichever incoming-call channel
 * exists, trying CHANNEL_ID_INCOMING_CALL before VIVO_CHANNEL_ID_INCOMING_CALL, so changes the
 * user makes in system settings are reflected. Other methods open system settings screens and post
 * the incoming-call alert.
 */
package com.oblafen.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.oblafen.base.system.SystemActivity;
import com.oblafen.base.system.SystemVer;
import com.oblafen.base.utils.DeviceHelper;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.utils.Utils;

public class MyNotifyManager {

    private static final String TAG = "MyNotifyManager";

    //通话通知组
    public static final String GROUP_ID_CALL = "channel_group_id_call";
    //通话通知组名称
    public static final String GROUP_NAME_CALL =
            Utils.getString(R.string.notification_chanel_group_name_call);
    //通话通知组描述
    public static final String GROUP_DESCRIPTION_CALL =
            Utils.getString(R.string.notification_chanel_group_description_call);
    //当发送音/视频通话邀请时通知到通知栏的渠道
    public static final String CHANNEL_ID_INCOMING_CALL = "channel_id_incoming_call";
    /**
     * Incoming-call channel id used instead of CHANNEL_ID_INCOMING_CALL when DeviceHelper.isVivo()
     * is true; only one of the two ids is created on a given device.
     */
    public static final String VIVO_CHANNEL_ID_INCOMING_CALL = "VPushChannel_1";
    /**
     * These display strings are read through Utils.getString once, when the class is first loaded,
     * and are only applied when a channel or group is first created.
     */
    public static final String CHANNEL_NAME_INCOMING_CALL =
            Utils.getString(R.string.notification_chanel_name_incoming_call);
    public static final String CHANNEL_DESCRIPTION_INCOMING_CALL =
            Utils.getString(R.string.notification_chanel_description_incoming_call);
    //通话状态通知渠道
    public static final String CHANNEL_ID_CALL_STATUS = "channel_id_call_status";
    public static final String CHANNEL_NAME_CALL_STATUS =
            Utils.getString(R.string.notification_chanel_name_call_status);
    public static final String CHANNEL_DESCRIPTION_CALL_STATUS =
            Utils.getString(R.string.notification_chanel_description_call_status);

    /**
     * Does nothing below Android O, where channels do not exist. The removals repeat on every
     * call, but each delete first checks that the id exists, so later runs are no-ops.
     */
    public static void initializate(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 删除一些旧的通知渠道 ,只需要执行一次。
            deleteNotificationChannel("safeguard.channel.incomingcall");
            deleteNotificationChannel("safeguard.channel.incall");
            deleteNotificationChannel("safeguard.channel.FOREGROUND_SERVICE");
            deleteNotificationChannelGroup("safeguard.group.call");
            createNotificationChannel(context);
        }
    }

    /**
     * 创建通话相关的通知组和通知渠道
     */
    public static void createNotificationChannel(Context context) {
        // Create Notification Channel group 创建通知组 方便区分
        createCallNotificationGroup();
        // Only one incoming-call channel is created per device, which is why every reader below
        // falls back from the standard id to the VIVO_ id.
        if (DeviceHelper.isVivo()) {
            createIncomingCallChannel(context, VIVO_CHANNEL_ID_INCOMING_CALL,
                    CHANNEL_NAME_INCOMING_CALL, GROUP_ID_CALL, CHANNEL_DESCRIPTION_INCOMING_CALL);
        } else {
            // Create IncomingCall Channel 创建来电提示 通道
            createIncomingCallChannel(context, CHANNEL_ID_INCOMING_CALL,
                    CHANNEL_NAME_INCOMING_CALL, GROUP_ID_CALL, CHANNEL_DESCRIPTION_INCOMING_CALL);
        }

        // Create call status Channel 创建电话呼出状态渠道
        createCallStatusChannel();
    }

    /**
     * 创建一个通知组，对所有的通话相关的通知进行组合管理。
     */
    private static void createCallNotificationGroup() {
        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        // An existing group is left as it is, so repeated initialisation neither duplicates it nor
        // overwrites its name.
        NotificationChannelGroup group = notificationManager.getNotificationChannelGroup(GROUP_ID_CALL);
        if (group != null) {
            return;
        }
        group = new NotificationChannelGroup(GROUP_ID_CALL, GROUP_NAME_CALL);
        // Group descriptions are only supported from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            group.setDescription(GROUP_DESCRIPTION_CALL);
        }
        notificationManager.createNotificationChannelGroup(group);
    }

    public static void createIncomingCallChannel(Context context, String channelId, String channelName,
                                                 String groupId, String channelDescription) {
        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        // Returns early if the channel exists: once created, its importance, sound and vibration
        // are under the user's control and are not re-applied, so edits below only take effect for
        // a channel that does not exist yet.
        NotificationChannel notificationChanel = notificationManager.getNotificationChannel(channelId);
        if (notificationChanel != null) {
            return;
        }

        // IMPORTANCE_HIGH lets the channel sound and show as a heads-up alert; the should* checks
        // treat anything below IMPORTANCE_DEFAULT as silenced.
        notificationChanel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_HIGH);
        notificationChanel.setGroup(groupId);
        notificationChanel.setDescription(channelDescription);
        notificationChanel.enableLights(true);
        notificationChanel.setLightColor(Color.GREEN);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // The packaged ringtone from getIncomingCallSoundUri is tagged as notification
        // sonification, so it plays on the notification volume stream.
        notificationChanel.setSound(getIncomingCallSoundUri(context), attributes);
        notificationChanel.enableVibration(true);
        notificationChanel.setVibrationPattern(
                getIncomingCallVibratePattern());
        //设置在桌面图标不显示角标
        notificationChanel.setShowBadge(false);
        // 不绕过免打扰模式
        notificationChanel.setBypassDnd(false);
        notificationManager.createNotificationChannel(notificationChanel);
    }

    public static void createCallStatusChannel() {
        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        NotificationChannel notificationChanel = notificationManager.getNotificationChannel(CHANNEL_ID_CALL_STATUS);
        if (notificationChanel != null) {
            return;
        }

        // IMPORTANCE_LOW makes status notifications silent, and vibration is disabled too, so
        // ongoing call updates never ring or buzz.
        notificationChanel = new NotificationChannel(CHANNEL_ID_CALL_STATUS, CHANNEL_NAME_CALL_STATUS,
                NotificationManager.IMPORTANCE_LOW);
        notificationChanel.setGroup(GROUP_ID_CALL);
        notificationChanel.setDescription(CHANNEL_DESCRIPTION_CALL_STATUS);
        // Configure the notification channel
        notificationChanel.enableLights(true);
        notificationChanel.setLightColor(Color.GREEN);
        notificationChanel.enableVibration(false);
        //设置在桌面图标不显示角标
        notificationChanel.setShowBadge(false);
        // 不绕过免打扰模式
        notificationChanel.setBypassDnd(false);

        notificationManager.createNotificationChannel(notificationChanel);
    }

    /**
     * Checking existence first makes the call a no-op for unknown ids, which initializate relies
     * on for its repeated removals.
     */
    public static void deleteNotificationChannel(String channelId) {
        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        NotificationChannel notificationChanel = notificationManager.getNotificationChannel(channelId);
        if (notificationChanel != null) {
            notificationManager.deleteNotificationChannel(channelId);
        }
    }

    public static void deleteNotificationChannelGroup(String groupId) {
        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        NotificationChannelGroup notificationChannelGroup = notificationManager.getNotificationChannelGroup(groupId);
        if (notificationChannelGroup != null) {
            notificationManager.deleteNotificationChannelGroup(groupId);
        }
    }

    /**
     * Decides in order: app-wide notifications off gives false; below Android O gives true;
     * otherwise the first existing incoming-call channel decides, false only if the user set it to
     * IMPORTANCE_NONE; with neither channel present it returns true.
     */
    public static boolean checkIncomingCallNotificationsEnabled() {
        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        if (!notificationManager.areNotificationsEnabled()) {
            return false;
        }
        if (!SystemVer.isAndroidOOrAbove()) {
            // 在Android O以前默认打开通知权限
            return true;
        }
        NotificationChannel notificationChanel;

        // 检查我们的音视频通话渠道通知是否是开着的
        notificationChanel = notificationManager.getNotificationChannel(CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel != null) {
            return notificationChanel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }

        // 检查vivo音视频通话渠道通知是否是开着的
        notificationChanel = notificationManager.getNotificationChannel(VIVO_CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel != null) {
            return notificationChanel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }

        // 因为这些都是我们自己的渠道，如果没有对应的渠道，就只能是我们的渠道没有建立好，所以这里默认为开启
        return true;
    }

    /**
     * Returns def below Android O or when no incoming-call channel exists. Otherwise importance
     * must be at least IMPORTANCE_DEFAULT (3): a user who lowers the channel to LOW (2) gets
     * false, while HIGH (4) as created gives true.
     */
    public static boolean shouldIncomingCallNotificationSound(boolean def) {
        if (!SystemVer.isAndroidOOrAbove()) {
            return def;
        }

        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        NotificationChannel notificationChanel;

        // 检查我们的音视频通话渠道的重要性是否足以发出提示音
        notificationChanel = notificationManager.getNotificationChannel(CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel != null) {
            return notificationChanel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT;
        }

        // vivo手机上检查vivo音视频通话渠道的重要性是否足以发出提示音
        notificationChanel = notificationManager.getNotificationChannel(VIVO_CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel != null) {
            return notificationChanel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT;
        }

        // 因为这些都是我们自己的渠道，如果没有对应的渠道，就只能是我们的渠道没有建立好，所以这里返回默认值
        return def;
    }

    /**
     * Same lookup as shouldIncomingCallNotificationSound, but it also requires that the channel
     * still vibrates, so a channel with sound on and vibration turned off gives false.
     */
    public static boolean shouldIncomingCallNotificationVibrate(boolean def) {
        if (!SystemVer.isAndroidOOrAbove()) {
            return def;
        }

        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        NotificationChannel notificationChanel;

        // 检查我们的音视频通话渠道的重要性是否足以提醒并且开启了震动
        notificationChanel = notificationManager.getNotificationChannel(CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel != null) {
            return notificationChanel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
                    && notificationChanel.shouldVibrate();
        }

        // vivo手机上检查vivo音视频通话渠道的重要性是否足以提醒并且开启了震动
        notificationChanel = notificationManager.getNotificationChannel(VIVO_CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel != null) {
            return notificationChanel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
                    && notificationChanel.shouldVibrate();
        }

        // 因为这些都是我们自己的渠道，如果没有对应的渠道，就只能是我们的渠道没有建立好，所以这里返回默认值
        return def;
    }

    /**
     * Unlike the sound and vibrate checks, this returns true below Android O and false, not a
     * default, when neither channel exists. A channel counts as noisy if it has a sound URI or
     * vibration, e.g. HIGH importance with sound removed but vibration on still gives true.
     */
    public static boolean shouldIncomingCallNotificationNoise() {
        if (!SystemVer.isAndroidOOrAbove()) {
            return true;
        }

        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        NotificationChannel notificationChanel;

        // 检查我们的音视频通通知道是否开启了通知并且通知有提示音或者震动
        notificationChanel = notificationManager.getNotificationChannel(CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel != null) {
            return notificationChanel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
                    && (notificationChanel.getSound() != null || notificationChanel.shouldVibrate());
        }

        // vivo手机上检查vivo音视频通通知道是否开启了通知并且通知有提示音或者震动
        notificationChanel = notificationManager.getNotificationChannel(VIVO_CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel != null) {
            return notificationChanel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
                    && (notificationChanel.getSound() != null || notificationChanel.shouldVibrate());
        }
        return false;
    }

    /**
     * Below Android O there are no channels, so this reports false.
     */
    public static boolean checkIncomingCallNotificationsChannelExists() {
        if (!SystemVer.isAndroidOOrAbove()) {
            return false;
        }

        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        NotificationChannel notificationChanel;

        // 检查我们的音视频通通知道是存在
        notificationChanel = notificationManager.getNotificationChannel(CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel != null) {
            return true;
        }

        // vivo手机上检查vivo音视频通通知道是存在
        notificationChanel = notificationManager.getNotificationChannel(VIVO_CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string below Android O or when neither incoming-call channel exists;
     * otherwise the name of the first channel found.
     */
    public static String getIncomingCallNotificationsChannelName() {
        CharSequence name = "";
        if (!SystemVer.isAndroidOOrAbove()) {
            return name.toString();
        }

        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        NotificationChannel notificationChanel;

        // 检查我们的音视频通通知道是存在
        notificationChanel = notificationManager.getNotificationChannel(CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel != null) {
            name = notificationChanel.getName();
        } else {
            // vivo手机上检查vivo音视频通通知道是存在
            notificationChanel = notificationManager.getNotificationChannel(VIVO_CHANNEL_ID_INCOMING_CALL);
            if (notificationChanel != null) {
                name = notificationChanel.getName();
            }
        }

        return name.toString();
    }


    public static void notify(int id, Notification notification) {
        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        notificationManager.notify(id, notification);
    }

    /**
     * Accepts only non-negative decimal ids: "-5" fails isDigitsOnly and returns silently, while
     * "99999999999" passes it but overflows parseInt, whose NumberFormatException is caught and
     * printed.
     */
    public static void cancel(String id) {
        if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id)) {
            return;
        }
        try {
            cancel(Integer.parseInt(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions from the notification manager are printed instead of thrown, so callers can
     * cancel without guarding.
     */
    public static void cancel(int id) {
        try {
            NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
            notificationManager.cancel(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every notification this app has posted, including the incoming-call alert; failures
     * are only printed.
     */
    public static void cancelAll() {
        try {
            NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If no activity handles the app notification settings intent, startActivity throws and the
     * application details screen opens instead.
     */
    public static void startNotifySettingActivity(Context context) {
        try {
            Intent intent = getStartNotifySettingActivityIntent(context);
            context.startActivity(intent);
        } catch (Exception e) {
            SystemActivity.startApplicationDetailsActivity(context);
        }
    }

    /**
     * Uses the same lookup order as the checks above; a missing channel or a failed launch only
     * shows a toast.
     */
    public static void startIncomingCallChannelActivity(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        NotificationChannel notificationChanel;
        notificationChanel = notificationManager.getNotificationChannel(CHANNEL_ID_INCOMING_CALL);
        if (notificationChanel == null) {
            notificationChanel = notificationManager.getNotificationChannel(VIVO_CHANNEL_ID_INCOMING_CALL);
        }
        if (notificationChanel == null) {
            ToastUtils.show("\u672a\u627e\u5230\u97f3\u89c6\u9891\u901a\u8bdd\u9080\u8bf7\u901a\u77e5\u6e20\u9053");
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, notificationChanel.getId());
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtils.show("\u8df3\u8f6c\u5931\u8d25\uff0c\u8bf7\u624b\u52a8\u8fdb\u5165\u624b\u673a\u7684\u901a\u77e5\u7ba1\u7406\u4e2d\u4fee\u6539");
        }
    }

    /**
     * Carries both the Settings extras and the plain app_package and app_uid keys on one intent,
     * so a settings screen can read whichever form it expects.
     */
    private static Intent getStartNotifySettingActivityIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);
        //兼容低版本
        intent.putExtra("app_package", context.getPackageName());
        intent.putExtra("app_uid", context.getApplicationInfo().uid);
        return intent;
    }

    /**
     * Posts with the fixed id 10024, so a new invite replaces the previous one instead of
     * stacking, and cancel(10024) removes it; setOnlyAlertOnce stops such a replacement from
     * ringing again. The alert removes itself after 50 000 ms, or when tapped through
     * setAutoCancel. On Android O and later the channel's importance, sound and vibration apply,
     * and the builder's sound, vibrate, lights and priority only matter on older releases.
     */
    public static void sendIncomingCallNotification(Context context, String title, PendingIntent contentIntent,
                                                    PendingIntent fullScreenIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_INCOMING_CALL)
                // group
                .setGroup(GROUP_ID_CALL)
                .setGroupSummary(true)

                // 小图标，不能设置为空
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(title)
                // 下拉通知标题
                .setContentTitle(title)
                // 下拉通知内容
                .setContentText("\u9080\u8bf7\u4f60\u8fdb\u884c\u89c6\u9891\u901a\u8bdd\u2026")
                // 点击事件
                .setContentIntent(contentIntent)
                // 在锁屏界面直接显示通话界面
                .setFullScreenIntent(fullScreenIntent, true)
                //点击消失
                .setAutoCancel(true)
                //不可取消
                .setOngoing(false)
                //设为重要任务
                .setPriority(NotificationCompat.PRIORITY_MAX)
                // 设置等于CATEGORY_CALL的，通知时有锁屏提示
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setWhen(System.currentTimeMillis())
                // 设置仅在第一次提示中播放铃声或震动
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                // 设置限时提醒
                .setTimeoutAfter(50_000L)
                // 设置当前时间显示计时器
                .setUsesChronometer(true)
                // 显示时间
                .setShowWhen(true)
                .setLights(Color.RED, 2_000, Color.BLUE)
                // 需要注册声音震动等权限
                .setSound(getIncomingCallSoundUri(context))
                .setVibrate(getIncomingCallVibratePattern())
                // 设置本地可见，不会发送给穿戴设备
                .setLocalOnly(true)
        ;

        // Will display the notification in the notification bar
        Notification notification = builder.build();
        builder.setPublicVersion(notification);
        NotificationManagerCompat notificationManager = Utils.getNotificationManagerCompat();
        // 随便在其他类中使用同样的id和NotificationManager.notify或发送通知
        notificationManager.notify(10024, notification);
    }

    private static Uri getIncomingCallSoundUri(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.call_incoming_ring);
    }

    /**
     * Twelve pairs of 2000 ms wait and 500 ms vibration give 12 × 2500 = 30 000 ms of pattern,
     * which ends before the 50 000 ms timeout of the incoming-call alert.
     */
    private static long[] getIncomingCallVibratePattern() {
        // 交替的等待/震动时长（毫秒）：等待2秒，震动0.5秒，依次类推，不重复
        return new long[]{2000, 500, 2000, 500, 2000, 500, 2000, 500, 2000, 500, 2000, 500,
                2000, 500, 2000, 500, 2000, 500, 2000, 500, 2000, 500, 2000, 500};
    }
}
