/*
 * Application-wide glue between the shared base layer and this app's screens, socket and push. In
 * the main process, onCreate starts WebSocketManager and registers this object as its event
 * listener, so socket events reach the incoming-call and logout handlers below. The base class's
 * navigation and lifecycle hooks are answered here: they open MainActivity or LoginActivity, start
 * or stop the socket, and start the keep-alive alarm service. Clearing call notifications uses one
 * static ClearNotifyMap and one static Disposable shared by every call, and both are guarded by
 * locking on the map.
 */
package com.oblafen.zwsh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.oblafen.IncomingMessageType;
import com.oblafen.activity.CallIncomingActivity;
import com.oblafen.base.AppManager;
import com.oblafen.base.BaseApplication;
import com.oblafen.base.ClearNotifyMap;
import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.database.opt.CallRecordOpt;
import com.oblafen.base.database.table.CallRecord;
import com.oblafen.bean.IncomingCall;
import com.oblafen.zwsh.activity.LoginActivity;
import com.oblafen.zwsh.activity.MainActivity;
import com.oblafen.zwsh.push.PushBrand;
import com.oblafen.zwsh.push.PushManager;
import com.oblafen.zwsh.service.AliveAlarmService;
import com.oblafen.zwsh.websocket.WebSocketManager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Application extends BaseApplication implements WebSocketManager.EventListener{

    private static final String TAG = Application.class.getSimpleName();
    //保存NotificationId和通知发布时间,每两秒就判断一次是否需要清除MIUI通知
    private static final ClearNotifyMap clearNotifyMap = new ClearNotifyMap();
    /**
     * Holds the running clear timer. A new request disposes it under the lock before assigning
     * another, so at most one timer polls the map at a time.
     */
    private static Disposable clearNotifyDisposable;


    @Override
    public void onCreate() {
        super.onCreate();
        // The isMainProcess check stops the app's other processes from opening their own socket
        // and registering their own listener.
        if(isMainProcess()) {
            WebSocketManager.initializate();
            WebSocketManager.addEventListener(this);
        }
    }

    @Override
    public void startMainActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, MainActivity.class);
        if(bundle != null){
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    @Override
    public void startLoginActivity(Context context, Bundle bundle) {
        if(AppManager.isRunningInForeground()) {
            //前台启动LoginActivity
            Intent intent = new Intent(context, LoginActivity.class);
            // The platform needs this flag when the context is not an Activity, such as the
            // application context. Any launch failure is caught and only printed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            try{
                context.startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            //如果此时不在前台则清除所有Activity
            AppManager.finishAllActivity();
        }
    }

    @Override
    public void startSocket(String socketHost, String account, String token) {
        WebSocketManager.start(account,token,socketHost);
    }

    @Override
    public void stopSocket(String message) {
        WebSocketManager.stop(message);
    }

    @Override
    public void unregisterPush() {
        PushManager.unregister();
    }

    @Override
    public void onAllActivityDestroyed() {
        // When the last activity is gone, the socket is stopped, with this string passed as the
        // message.
        WebSocketManager.stop("onAllActivityDestroyed");
    }

    @Override
    public void onHasActivityCreated() {

    }

    @Override
    public void onHasActivityStarted() {
        if(AppManager.isLoggedIn()){
            // The keep-alive alarm service is started each time an activity starts, but only for a
            // logged-in user.
            AliveAlarmService.start(getApplicationContext());
        }
    }

    @Override
    public void onAllActivityStopped() {
    }
    
	@Override
	public void onTimerClearCallNotification(String msgId, int notifyId) {
		synchronized (clearNotifyMap) {
			// Any running timer is cancelled first. The new id joins the ids already in the map,
			// so the fresh timer also keeps clearing the older notifications.
			if (clearNotifyDisposable != null && !clearNotifyDisposable.isDisposed()) {
				clearNotifyDisposable.dispose();
			}
			clearNotifyMap.put(notifyId, SystemClock.elapsedRealtime());
			// Emits 60 ticks: the first at once, then one every 2 seconds, at 0, 2, … 118 seconds.
			// takeWhile ends the stream early at the first tick that finds the map empty.
			clearNotifyDisposable = Observable.intervalRange(0, 60, 0, 2, TimeUnit.SECONDS)
					.subscribeOn(Schedulers.newThread()).takeWhile(new Predicate<Long>() {
						@Override
						public boolean test(Long aLong) throws Exception {
							return !clearNotifyMap.isEmpty();
						}
					}).subscribe(new Consumer<Long>() {

						// Read once when the subscriber is built, so the brand at that moment
						// decides for the whole run whether MiPushClient or MyNotifyManager clears
						// the ids.
						private boolean isMiPush = TextUtils.equals(AppManager.getPushTokenInfo().getBrandType(), PushBrand.XIAOMI.name);

						@Override
						public void accept(Long aLong) throws Exception {
							List<Integer> notifyIdsList = clearNotifyMap.toNotifyIdList();
							if (notifyIdsList != null && !notifyIdsList.isEmpty()) {
								for (Integer notifyId : notifyIdsList) {
									if (isMiPush) {
										MiPushClient.clearNotification(getApplicationContext(), notifyId);
									} else {
										MyNotifyManager.cancel(notifyId);
									}
								}
							}
							// The cutoff uses elapsedRealtime, the same clock stored by put. For
							// example, an id stored at 10,000 ms gets a cutoff equal to its own
							// time when the clock reaches 130,000 ms, 120 seconds later.
							clearNotifyMap.removeTimeoutNotifyId(SystemClock.elapsedRealtime() - 120 * 1000);
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {

						}
					}, new Action() {
						//最多执行60*2==120秒
						@Override
						public void run() throws Exception {
							// Completion, whether from the 60-tick limit or from takeWhile,
							// empties the map, so a later request starts with only its own id.
							clearNotifyMap.clear();
						}
					});
		}
	}
    
	@Override
	public void onReceivedIncomingCall(String callId, String account, String deviceNo, String communityName,
			String deviceName) {

		String messageType = IncomingMessageType.SOCKET.mName;
		// Time of receipt on the device, as 17 digits running from the year down to milliseconds.
		String callTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		// A socket call carries the SOCKET brand and message type, and its last field is an empty
		// string.
		IncomingCall incomingCall = new IncomingCall(
				PushBrand.SOCKET.name,messageType, callId, account, callTime,
				deviceNo, communityName, deviceName, "");
		CallRecord callRecord = new CallRecord(
				incomingCall.getCallId(),
				incomingCall.getPushBrand(), 
				incomingCall.getMessageType(), 
				incomingCall.getUserId(),
				incomingCall.getCallTime(),
				incomingCall.getDeviceNo(),
				incomingCall.getCommunityName(), 
				incomingCall.getDeviceName());
		// The call is stored as a CallRecord copied field by field from the IncomingCall. Only
		// then is the incoming-call screen opened, with the application as context.
		CallRecordOpt.insertWhenNotExist(callRecord);
		CallIncomingActivity.start(this, incomingCall);
		
	}

	@Override
	public void onReceivedLogout(String token) {
		String srcToken = AppManager.getUserInfo().getToken();
		// A logout is acted on only when a local token exists and equals the token in the message.
		// A message for a different or older session is ignored.
		if (!TextUtils.isEmpty(srcToken)) {
			if (TextUtils.equals(token, srcToken)) {
				AppManager.robbedLogout(this.getApplicationContext());
			}
		}
	}
}
