/*
 * Runs one call on the render side: pgLib events arrive in event, are posted to a RenderEventBus,
 * and its handlers update login and connection state and call the abstract callbacks a subclass
 * implements. startCall releases any earlier session, resets state and initializes the library
 * under a 15 s login timer. A successful login runs connectCapture under a 20 s connect timer, and
 * the connect event starts a 60 s countdown. Every ending goes through errorHandle or endHandle,
 * which call release first, so a null mLive marks the session finished and later events or timers
 * do nothing. Timer results are delivered on the Android main thread.
 */
package com.oblafen.pglive;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.peergine.android.livemulti.pgLibLiveMultiRender;
import com.peergine.android.livemulti.pgLibLiveMultiView;
import com.peergine.pglivemultidemoforas.R;
import com.peergine.plugin.android.pgDevAudioOut;
import com.oblafen.PhoneLogger;
import com.oblafen.base.utils.DateUtils;
import com.oblafen.base.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 通话渲染 Render，负责处理 pgLib 回调事件
 */
public abstract class LiveRender implements pgLibLiveMultiRender.OnEventListener {

    private final String TAG = LiveRender.class.getSimpleName();

    private final int CALL_MAX_DURATION = 60;   // 通话最大时长 60 秒
    private final int CALL_DURATION_OPENED = 10;
    private final int LOGIN_TIMEOUT_TIME = 15;   // 登录超时时间 15 秒
    private final int CONNECT_TIMEOUT_TIME = 20;   // 登录成功后点对点连接建立超时时间 20 秒

    /**
     * Null whenever no session is active; isReleased, event, errorHandle, endHandle and the send
     * methods test it, and release sets it back to null as its last step.
     */
    private pgLibLiveMultiRender mLive;
    // 音频回调，调用 pgDevAudioOut 库实现音频播放
    private final AudioOutCallback mAudioOutCallback = new AudioOutCallback();
    private boolean enableVideo;
    private SurfaceView videoSurfaceView;
    private final RenderEventBus eventBus;
    /**
     * Both anomaly timestamps use SystemClock.elapsedRealtime; 0 means no anomaly has been
     * reported yet in this call.
     */
    private long lastLocalNetworkAnomalyTime;   // 上次本地网络异常回调时间
    private long lastRemoteNetworkAnomalyTime;   // 上次远程网络异常回调时间
    private String personNo;  // 住户号
    private String callId;  // 通话 Id
    private String captureId;
    private boolean logined;   // 是否已登录（服务注册）
    private boolean connected;  // 是否已建立点对点连接
    /**
     * Set once, on the first connect event; 0 means the call never connected, which makes
     * getCallDuration return 0.
     */
    private long connectedTime;  // 通话建立时间
    private Date connectedDate; // 通话建立时间
    /**
     * Latches true on the first successful open-door result and decides whether the countdown
     * ending counts as NormalEnd or TimeoutEnd.
     */
    private boolean doorOpened; // 手动开门
    // 登录超时定时器
    private Disposable loginTimeoutDisposable;
    // 点对点建立超时定时器
    private Disposable connectTimeoutDisposable;
    // 通话时长定时器
    private Disposable durationDisposable;

    public LiveRender() {
        // startCall registers this bus and release unregisters it; event also stops posting to it
        // once mLive is null.
        eventBus = new RenderEventBus() {

            @Override
            public void loginEvent(boolean success, String message) {
                // Any login result, success or failure, stops the login timeout, so a failed login
                // is not reported a second time by the timer.
                disposeCallLoginTimeoutTimer();

                if (success) {
                    // Only the first successful login starts the connect step; a later success is
                    // ignored, and both callConnecting and connectCapture are skipped if the peer
                    // link already exists.
                    if(!logined) {
                        logined = true;
                        if (!connected) {
                            callConnecting(callId);
                            connectCapture(captureId);
                        }
                    }
                } else {
                    if(logined || connected) {
                        // 网络异常，5 秒内只回调一次
                        long timemillis = SystemClock.elapsedRealtime();
                        // Failures after login or connection count as network trouble, not call
                        // errors, and are throttled to one localNetworkAnomaly per 5000 ms:
                        // failures at 1000, 3000 and 7000 ms report only 1000 and 7000, since 3000
                        // - 1000 = 2000 is not above 5000. The earlier-value test restarts the
                        // window if the stored time is later than now.
                        if (lastLocalNetworkAnomalyTime == 0 || timemillis < lastLocalNetworkAnomalyTime || (timemillis - lastLocalNetworkAnomalyTime) > 5000) {
                            lastLocalNetworkAnomalyTime = timemillis;
                            localNetworkAnomaly(callId);
                        }
                    } else if("8".equals(message) || "9".equals(message)) {
                        errorHandle(RenderErrorReason.LoginFailed, Utils.getString(R.string.call_service_register_password_error));
                    } else {
                        errorHandle(RenderErrorReason.LoginFailed, Utils.getString(R.string.call_service_register_failed));
                    }
                }
            }

            @Override
            public void connectEvent(String id) {
                disposeCallConnectTimeoutTimer();

                // The guard lets only the first connect event record the connect time and start
                // the countdown, so a repeated event cannot restart it.
                if(!connected) {
                    connected = true;
                    connectedTime = SystemClock.elapsedRealtime();
                    connectedDate = new Date();
                    callConnected(callId);
                    // 开启通话时长定时器
                    startCallDurationTimer(callId, CALL_MAX_DURATION);
                }
            }

            @Override
            public void offlineEvent(String id) {
                // Remote offline events are ignored until connected and keep their own timestamp,
                // so local and remote anomalies are throttled independently by the same 5000 ms
                // rule.
                if(connected) {
                    // 网络异常，5 秒内只回调一次
                    long timemillis = SystemClock.elapsedRealtime();
                    if (lastRemoteNetworkAnomalyTime == 0 || timemillis < lastRemoteNetworkAnomalyTime || (timemillis - lastRemoteNetworkAnomalyTime) > 5000) {
                        lastRemoteNetworkAnomalyTime = timemillis;
                        remoteNetworkAnomaly(callId);
                    }
                }
            }

            @Override
            public void rejectEvent(String id) {
                // A rejection ends the call as an error at any stage.
                errorHandle(RenderErrorReason.Reject, Utils.getString(R.string.call_capture_reject));
            }

            @Override
            public void captureTerminateNotify(String id) {
                // The same notification ends as Terminated once connected, otherwise as Cancelled.
                if(connected) {
                    // 采集端主动挂断
                    endHandle(RenderEndReason.Terminated, Utils.getString(R.string.call_remote_terminate));
                } else {
                    // 采集端取消
                    endHandle(RenderEndReason.Cancelled, Utils.getString(R.string.call_remote_canceled));
                }
            }

            @Override
            public void videoStatusEvent(String id, LiveVideoStatus status) {
                updateLiveStats(callId, status);
            }

            @Override
            public void openDoorResultEvent(String id, boolean success, String message) {
                // A later failure cannot clear doorOpened, but every result is still forwarded to
                // openDoorResult.
                if(!doorOpened) {
                    doorOpened = success;
                }
                openDoorResult(callId, success, message);
            }

            @Override
            public void disconnectEvent(String id) {
                // 点对点连接断开，这里忽略
            }
        };
    }


    /**
     * 开启通话（连接点对点建立通话，此时未接通，连接成功开启通话时长定时器开始通话）
     *
     * @param personNo  住户号
     * @param callId    通话 Id
     * @param server    信令服务地址
     * @param captureId 采集端 Id
     * @param password  登录密码
     * @param container 视频显示容器
     */
    public void startCall(Context context, String personNo, String callId, String server, String captureId, String password, FrameLayout container, boolean enableVideo) {
        // A call already in progress is torn down directly with release, so no callError or
        // callEnd is reported for it.
        if(!isReleased()) {
            release("new call initiated");
        }
        resetCallState();
        this.personNo = personNo;
        this.callId = callId;
        this.captureId = captureId;
        this.enableVideo = enableVideo;

        // The bus is registered and the login timer started before initialize, so if
        // initialization throws, errorHandle releases the session and cancels that timer.
        eventBus.register();
        //启动登录超时定时器
        startCallLoginTimeoutTimer();

        try {
            //初始化pgLib，连接准备
            initialize(context, callId + "_" + personNo, server, captureId, password, container, enableVideo);
        } catch (Exception e) {
            errorHandle(RenderErrorReason.InitializeError, Utils.getString(R.string.call_service_initialize_error));
        }
    }

    private void resetCallState() {
        // Only the per-call flags and timestamps are cleared; personNo, callId, captureId and
        // enableVideo are overwritten by startCall right after.
        logined = false;
        connected = false;
        connectedTime = 0;
        connectedDate = null;
        doorOpened = false;
        lastLocalNetworkAnomalyTime = 0;
        lastRemoteNetworkAnomalyTime = 0;
    }

    /**
     * 初始化pgLib
     *
     * @param context
     * @param sOurID      本端账号
     * @param server      信令服务地址
     * @param captureID   采集端账号
     * @param logonPass   登录密码
     * @param view0       显示容器
     * @param enableVideo 视频是否可用
     * @throws Exception
     */
    private void initialize(Context context, String sOurID, String server, String captureID, String logonPass, FrameLayout view0, boolean enableVideo) throws Exception {
        int iRc = -1;

        // mLive is assigned before Initialize, so a failed Initialize still leaves a non-null
        // instance that the release in errorHandle cleans up.
        mLive = new pgLibLiveMultiRender();
        mLive.SetEventListener(this);
        //pgLive 初始化
        iRc = mLive.Initialize(sOurID, logonPass, server, "", 3,
                "(Debug){0}" +
                        "(LoginDelayInterval){1}" +
                        "(LoginDelayMax){30}" +
                        "(VideoSoftDecode){1}" +
                        "(AudioOutExternal){1}",
                context);
        if (iRc != 0) {
            PhoneLogger.e(TAG, "pgLibLiveMultiRenderInitialize failed：" + iRc);
            throw new Exception(Utils.getString(R.string.call_service_initialize_error));
        }
        //设置音频回调
        pgDevAudioOut.SetCallback(mAudioOutCallback);
        //设置显示模式及分辨率
        mLive.VideoModeSize(12, 360, 640);
        if (view0 != null) {
            // The container is emptied even when video is disabled; if pgLibLiveMultiView.Get
            // returns null, videoSurfaceView stays null and connectCapture skips VideoStart.
            view0.removeAllViews();
            if (enableVideo) {
                videoSurfaceView = pgLibLiveMultiView.Get("view0");
                if (videoSurfaceView != null) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    videoSurfaceView.setLayoutParams(params);
                    view0.addView(videoSurfaceView);
                    videoSurfaceView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void connectCapture(String captureId) {
        //启动点对点连接
        startCallConnectTimeoutTimer();
        mLive.Connect(captureId);
        //启动pgLive视频播放
        if (enableVideo && videoSurfaceView != null) {
            mLive.VideoStart(captureId, 0, "", videoSurfaceView);
        }
        //启动pgLive语音组件
        mLive.AudioStart(captureId, 0, "");
        //设置pgLive语音同步延时
        mLive.AudioSyncDelay(captureId, 0, 0);
    }

    @Override
    public void event(String event, String data, String device) {
        // VideoStatus and PeerInfo go only to the Android log; every other event goes to
        // PhoneLogger.
        if ("VideoStatus".equals(event) || "PeerInfo".equals(event)) {
            Log.i(TAG, "pgLiveMultiCaptureEvent：" + event + "，data：" + data + "，captureId：" + device);
        } else {
            PhoneLogger.i(TAG, "pgLiveMultiCaptureEvent：" + event + "，data：" + data + "，captureId：" + device);
        }

        // Events that arrive after release are logged but not posted, so no callback fires for a
        // finished session.
        if(isReleased()) {
            return;
        }

        eventBus.post(event, data, device);
    }


    /**
     * 启动登录超时定时器
     */
    public void startCallLoginTimeoutTimer() {
        //延时执行，超过LOGIN_TIMEOUT_TIME则触发服务连接超时
        loginTimeoutDisposable = Single.timer(LOGIN_TIMEOUT_TIME, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Fires once, LOGIN_TIMEOUT_TIME seconds after start, unless a login event
                        // or release disposes the timer first; the call then ends as LoginFailed.
                        errorHandle(RenderErrorReason.LoginFailed, Utils.getString(R.string.call_service_register_timeout));
                    }
                }, new Consumer<Throwable>() {
                    // Errors from the timer are swallowed.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * 撤销登录超时定时器
     */
    public void disposeCallLoginTimeoutTimer() {
        // The null check covers a timer that was never started; an already disposed timer is left
        // alone.
        if (null != loginTimeoutDisposable && !loginTimeoutDisposable.isDisposed()) {
            loginTimeoutDisposable.dispose();
        }
    }

    /**
     * 启动点对点连接建立超时定时器
     */
    public void startCallConnectTimeoutTimer() {
        //延时执行，超过CONNECT_TIMEOUT_TIME则触发点对点连接超时
        connectTimeoutDisposable = Single.timer(CONNECT_TIMEOUT_TIME, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Fires 20 s after connectCapture unless a connect event or release
                        // disposes the timer, ending the call as ConnectTimeout.
                        errorHandle(RenderErrorReason.ConnectTimeout, Utils.getString(R.string.call_establish_connect_timeout));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * 撤销点对点连接建立超时定时器
     */
    public void disposeCallConnectTimeoutTimer() {
        if (null != connectTimeoutDisposable && !connectTimeoutDisposable.isDisposed()) {
            connectTimeoutDisposable.dispose();
        }
    }


    /**
     * 启动通话时长定时器
     *
     * @param callId
     * @param duration
     */
    public void startCallDurationTimer(String callId, int duration) {
        // Emits ticks 0, 1, 2 and so on every second, starting at once; map turns them into
        // remaining seconds, so with duration 60 updateCallDuration receives 60, 59 down to 0.
        // takeUntil passes the 0 itself before completing, giving 61 updates over about 60 s
        // before the completion action runs.
        durationDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .map(new Function<Long, Long>() {
                    @Override
                    public Long apply(Long aLong) throws Exception {
                        return duration - aLong;
                    }
                }).takeUntil(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        return aLong <= 0;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                               @Override
                               public void accept(Long aLong) throws Exception {
                                   updateCallDuration(callId, aLong);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                            }
                        },
                        new Action() {
                            @Override
                            public void run() throws Exception {
                                // Completion runs only when the countdown reaches 0, because
                                // disposing in release does not complete the stream. An opened
                                // door makes the end NormalEnd, otherwise TimeoutEnd.
                                RenderEndReason reason = doorOpened ? RenderEndReason.NormalEnd : RenderEndReason.TimeoutEnd;
                                String message = Utils.getString(doorOpened ? R.string.call_ended_normally : R.string.call_timeout_ended);
                                // 发送挂断消息
                                sendTerminateMessage("通话超时挂断");
                                endHandle(reason, message);
                            }
                        });
    }

    /**
     * 撤销通话时长定时器
     */
    public void disposeCallDurationTimer() {
        // Called from release, so the countdown stops on every ending.
        if (null != durationDisposable && !durationDisposable.isDisposed()) {
            durationDisposable.dispose();
        }
    }

    /**
     * 获取通话时长（秒）
     *
     * @return
     */
    public int getCallDuration() {
        // A started second counts as a full one: connectedTime 10000 ms and now 15500 ms give 5500
        // / 1000 = 5, plus 1, so 6. It is read after release, which leaves connectedTime
        // untouched.
        return connectedTime > 0 ? (int) ((SystemClock.elapsedRealtime() - connectedTime) / 1000) + 1 : 0;
    }

    /**
     * 用户主动挂断
     */
    public void hangup() {
        // Once connected, the remote side is told to hang up before release clears mLive; before
        // that the attempt ends as Cancelled and no message is sent.
        if (connected) {
            // 发送挂断消息
            sendTerminateMessage("用户主动挂断");
            // 通话建立
            endHandle(RenderEndReason.Hangup, Utils.getString(R.string.call_has_been_hung_up));
        } else {
            // 取消通话
            endHandle(RenderEndReason.Cancelled, Utils.getString(R.string.call_connect_canceled));
        }
    }

    /**
     * 采集端挂断，包括：接听、远程挂断、取消
     *
     * @param answered
     * @param remoteMsg
     */
    public void terminate(boolean answered, String remoteMsg) {
        // A connected call always ends as Terminated even when answered is true; Answered passes
        // remoteMsg through unchanged.
        if (connected) {
            // 通话建立
            endHandle(RenderEndReason.Terminated, Utils.getString(R.string.call_remote_terminate));
        } else if(answered) {
            // 采集端接听
            endHandle(RenderEndReason.Answered, remoteMsg);
        } else {
            endHandle(RenderEndReason.Cancelled, Utils.getString(R.string.call_remote_canceled));
        }
    }

    /**
     * 通话出错后的处理
     *
     * @param reason 结束原因
     * @param errorMessage 错误码和错误信息
     */
    private void errorHandle(RenderErrorReason reason, String errorMessage) {
        // The first ending wins: after release, every later call here or in endHandle returns
        // without reporting.
        if(isReleased()) {
            return;
        }

        // 释放 pgLibLiveMulti
        release(reason == null ? "errorHandle" : reason.name());

        // connected, connectedDate and doorOpened survive release, so they still describe the
        // finished call; an unconnected call reports an empty date, duration 0 and doorOpened
        // false.
        String timeStr = connectedDate == null ? "" : DateUtils.getDateSimpleFormat(connectedDate);
        if (!connected) {
            // 用户未接听
            callError(callId, reason, false, timeStr,0, false, errorMessage);
        } else {
            // 通话已建立
            int duration = getCallDuration();
            callError(callId, reason, connected, timeStr,duration, doorOpened, errorMessage);
        }
    }

    /**
     * 通话正常结束后的处理
     *
     * @param reason 结束原因
     * @param message
     */
    private void endHandle(RenderEndReason reason, String message) {
        // Same order as errorHandle: release first, then callEnd with the state that release
        // leaves intact.
        if(isReleased()) {
            return;
        }

        // 释放 pgLibLiveMulti
        release(reason == null ? "endHandle" : reason.name());

        String timeStr = connectedDate == null ? "" : DateUtils.getDateSimpleFormat(connectedDate);
        if (!connected) {
            // 用户未接听
            callEnd(callId, reason, false, timeStr,0, false, message);
        } else {
            // 通话已建立
            int duration = getCallDuration();
            callEnd(callId, reason, connected, timeStr,duration, doorOpened, message);
        }
    }

    public boolean isReleased() {
        return mLive == null;
    }

    /**
     * 释放 pgLibLiveMulti
     */
    private void release(String reason) {
        // Timers are cancelled before anything else so none can fire during teardown.
        PhoneLogger.i(TAG, "pgLive release：" + reason);

        //撤销登录超时定时器
        disposeCallLoginTimeoutTimer();

        //撤销点对点连接超时定时器
        disposeCallConnectTimeoutTimer();

        //撤销通话时长定时器
        disposeCallDurationTimer();

        // Unregistering detaches the bus for this session; startCall registers it again for the
        // next one.
        eventBus.unregister();

        // Each library step has its own try so one failure does not skip the rest; when mLive is
        // already null only the timers and the bus are handled.
        if (mLive != null) {
            try {
                //关闭pgLive语音组件
                mLive.AudioStop(captureId, 0);
            } catch (Exception e) {
                PhoneLogger.i(TAG, "pgLive audio stop exception：" + e.getMessage());
            }

            try {
                //关闭pgLive视频播放
                mLive.VideoStop(captureId, 0);
            } catch (Exception e) {
                PhoneLogger.i(TAG, "pgLive video stop exception：" + e.getMessage());
            }

            try {
                mLive.Disconnect(captureId);
            } catch (Exception e) {
                PhoneLogger.i(TAG, "pgLive disconnect exception：" + e.getMessage());
            }

            if (null != videoSurfaceView) {
                try {
                    // The surface is detached from its parent before pgLibLiveMultiView.Release.
                    ViewParent parent = videoSurfaceView.getParent();
                    //如果surfaceview已经添加到视图，把它移除
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(videoSurfaceView);
                    }
                } catch (Exception e) {
                    PhoneLogger.i(TAG, "pgLive remove video surfaceview exception：" + e.getMessage());
                }

                try {
                    pgLibLiveMultiView.Release(videoSurfaceView);
                } catch (Exception e) {
                    PhoneLogger.i(TAG, "pgLive camera view release exception：" + e.getMessage());
                }
                videoSurfaceView = null;
            }
            try {
                pgDevAudioOut.SetCallback(null);
            } catch (Exception e) {
                PhoneLogger.i(TAG, "pgLive release audio out callback exception：" + e.getMessage());
            }

            try {
                mLive.Clean();
            } catch (Exception e) {
                PhoneLogger.i(TAG, "pgLive clean exception：" + e.getMessage());
            }

            // Setting mLive to null last is what marks the session released for isReleased and
            // every guard that depends on it.
            mLive = null;
        }

    }

    /**
     * 请求开门（点对点通信）
     */
    public void sendRequestOpenDoorMessage() {
        // Sends nothing unless a session is live, connected and has a nonempty captureId; the
        // payload looks like {"callevent":"requestOpenDoor","personNo":"101"}, and any exception
        // is logged, not thrown.
        if (mLive != null && connected && !TextUtils.isEmpty(captureId)) {
            try {
                JSONObject openDoor = new JSONObject();
                openDoor.put("callevent", "requestOpenDoor");
                openDoor.put("personNo", this.personNo);
                String data = openDoor.toString();
                mLive.MessageSend(captureId, data);
                PhoneLogger.i(TAG, "发送请求开门消息成功（data：" + data + "）");
            } catch (Exception e) {
                PhoneLogger.i(TAG, "发送请求开门消息成功异常：" + e.getMessage());
            }
        }
    }


    /**
     * 向采集端发送挂断消息
     */
    private void sendTerminateMessage(String tag) {
        // Same preconditions as the open-door request; the payload is {"callevent":"terminate"},
        // tag only prefixes the log line, and any exception is logged, not thrown.
        if (mLive != null && connected && !TextUtils.isEmpty(captureId)) {
            try {
                JSONObject terminate = new JSONObject();
                terminate.put("callevent", "terminate");
                String data = terminate.toString();
                mLive.MessageSend(captureId, data);
                PhoneLogger.i(TAG, tag + "通话超时向采集端发送挂断消息成功（data：" + data + "）");
            } catch (Exception e) {
                PhoneLogger.i(TAG, tag + "通话超时向采集端发送挂断消息成功异常：" + e.getMessage());
            }
        }
    }


    /**
     * 通话连接中回调
     *
     * @param callId 通话 Id
     */
    public abstract void callConnecting(String callId);

    /**
     * 通话已连接回调
     *
     * @param callId 通话 Id
     */
    public abstract void callConnected(String callId);

    /**
     * 通话异常结束回调
     *
     * @param reason 异常原因
     * @param message
     */
    public abstract void callError(String callId, RenderErrorReason reason, boolean connected, String date, int duration, boolean doorOpened, String message);

    /**
     * 通话正常结束回调
     *
     * @param reason
     * @param message
     */
    public abstract void callEnd(String callId, RenderEndReason reason, boolean connected, String date, int duration, boolean doorOpened, String message);

    /**
     * 本端网络异常回调
     */
    public abstract void localNetworkAnomaly(String callId);

    /**
     * 远程网络异常回调
     */
    public abstract void remoteNetworkAnomaly(String callId);

    /**
     * 开门结果回调
     */
    public abstract void openDoorResult(String callId, boolean result, String message);

    /**
     * 更新通话时长
     */
    public abstract void updateCallDuration(String callId, long duration);

    /**
     * 更新通话状态信息
     */
    public abstract void updateLiveStats(String callId, LiveVideoStatus status);

}
