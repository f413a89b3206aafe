// Plain stand-in for the Xiaomi MiPush SDK (not served): the MiPush client posts its notifications through
// the system NotificationManager, so clearing one by its notify id is cancelling it there.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;

public class MiPushClient {

    public static void clearNotification(Context context, int notifyId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
    }
}
