/*
 * One shared instance runs the audio/video session with the door unit. liveConnect first releases
 * any earlier session, then builds a pgLibLiveMultiRender from the IntentParam held in
 * GlobalState. When video is on, it also puts the library's view into the given container. The
 * library reports events on its own thread to event(), which re-posts them to the main thread.
 * There, a successful Login connects to the capture account and starts media, and every other
 * event goes to each registered IMessageCallback. stopLive drops all listeners and calls release,
 * which stops audio and video, disconnects and cleans, in that order.
 */
package com.oblafen.peergine;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.oblafen.PhoneLogger;
import com.oblafen.base.AppManager;
import com.oblafen.constant.GlobalState;
import com.oblafen.pglive.AudioOutCallback;
import com.oblafen.websocket.bean.IntentParam;
import com.peergine.android.livemulti.pgLibLiveMultiRender;
import com.peergine.android.livemulti.pgLibLiveMultiView;
import com.peergine.plugin.android.pgDevAudioOut;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 旧版通话界面的音视频：用接听时存入 GlobalState 的连接数据（服务器地址、门口机帐号、密码）登录，
 * 登录成功后连接门口机并开始收音视频；SDK 事件转到主线程交给监听者
 */
public class LiveManager implements pgLibLiveMultiRender.OnEventListener {
    private static final String TAG = LiveManager.class.getSimpleName();
    private static final LiveManager instance = new LiveManager();

    /**
     * Library events arrive on another thread and are re-posted through this handler, so
     * handleEvent and all callbacks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A CopyOnWriteArrayList lets the loops iterate over the listeners while one is added or the
     * list is cleared, without a ConcurrentModificationException.
     */
    private final List<IMessageCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * The current session, or null when there is none; posted events are compared against it so
     * that events from a released session are dropped.
     */
    private pgLibLiveMultiRender mLive;
    private SurfaceView videoView;
    private String captureId;
    private boolean enableVideo;

    public static LiveManager getInstance() {
        return instance;
    }

    public void addEventListener(IMessageCallback callback) {
        // Registering the same callback twice has no effect, so no callback hears an event twice.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * 开始当前通话（结束之前的）；视频显示在 container 中
     */
    public void liveConnect(ViewGroup container, boolean enableVideo) {
        // Tears down any previous session first, so only one library instance is live at a time;
        // listeners added earlier are kept.
        release();
        this.enableVideo = enableVideo;
        try {
            IntentParam param = GlobalState.getIntentParam();
            captureId = param.getAccount();
            mLive = new pgLibLiveMultiRender();
            mLive.SetEventListener(this);
            pgDevAudioOut.SetCallback(new AudioOutCallback());
            // The user id joins the call id and the logged-in person number: call "c1" and person
            // "p9" give "c1_p9". The option string sets the Debug, VideoSoftDecode and
            // AudioOutExternal flags.
            int iRc = mLive.Initialize(param.getCallid() + "_" + AppManager.getUserInfo().getPersonNo(), param.getPwd(),
                    param.getUrl(), "", 3, "(Debug){0}(VideoSoftDecode){1}(AudioOutExternal){1}", container.getContext());
            // A nonzero return code is turned into an exception so that it follows the same
            // failure path as any other error.
            if (iRc != 0) {
                throw new Exception("Initialize " + iRc);
            }
        } catch (Exception e) {
            PhoneLogger.e(TAG, "liveConnect failed：" + e.getMessage());
            // Any exception in the block lands here, including a null IntentParam from
            // GlobalState. The partly built instance is released, and every listener is told the
            // call cannot be set up.
            release();
            for (IMessageCallback callback : callbacks) {
                callback.onTerminal();
            }
            return;
        }
        // The view is fetched only after a successful Initialize. If the library returns none,
        // videoView stays null and the Login handler starts audio only.
        if (enableVideo) {
            videoView = pgLibLiveMultiView.Get("view0");
            if (videoView != null) {
                container.removeAllViews();
                container.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * 向门口机发送消息（JSON）
     */
    public void sendMsg(String json) {
        // Ignored when no session is live.
        if (mLive != null) {
            mLive.MessageSend(captureId, json);
        }
    }

    /**
     * 结束通话并移除所有监听
     */
    public void stopLive() {
        // Unlike liveConnect, which keeps listeners, this also forgets every callback, so the next
        // call must register again.
        callbacks.clear();
        release();
    }

    /**
     * Does nothing when no session exists, so it can run at the start of liveConnect and again
     * after stopLive.
     */
    private void release() {
        if (mLive == null) {
            return;
        }
        mLive.AudioStop(captureId, 0);
        if (videoView != null) {
            mLive.VideoStop(captureId, 0);
            // Detaches the video view from whatever container holds it before handing it back to
            // the library.
            if (videoView.getParent() instanceof ViewGroup) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
            pgLibLiveMultiView.Release(videoView);
            videoView = null;
        }
        mLive.Disconnect(captureId);
        mLive.Clean();
        // mLive is set to null last. Any events already posted for this session then fail the
        // identity check in run() and are dropped.
        pgDevAudioOut.SetCallback(null);
        mLive = null;
    }

    @Override
    public void event(final String sAction, final String sData, final String sCapID) {
        PhoneLogger.i(TAG, "event：" + sAction + "，data：" + sData + "，captureId：" + sCapID);
        // Captures the session that produced the event, because by the time the posted runnable
        // runs, liveConnect or stopLive may have replaced or cleared mLive.
        final pgLibLiveMultiRender live = mLive;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 已结束的通话的事件不再处理
                if (live != null && live == mLive) {
                    handleEvent(sAction, sData, sCapID);
                }
            }
        });
    }

    private void handleEvent(String sAction, String sData, String sCapID) {
        // A Login with data "0" is a success and is handled here, not passed to listeners. A Login
        // with any other data falls through to the loop and becomes onTerminal.
        if ("Login".equals(sAction) && "0".equals(sData)) {
            // Connects to the capture account saved from IntentParam, starts video into the view
            // when enabled, then starts audio.
            mLive.Connect(captureId);
            if (enableVideo && videoView != null) {
                mLive.VideoStart(captureId, 0, "", videoView);
            }
            mLive.AudioStart(captureId, 0, "");
            mLive.AudioSyncDelay(captureId, 0, 0);
            return;
        }
        // Every listener gets the same mapping; any other action, such as VideoStatus, is only
        // logged above.
        for (IMessageCallback callback : callbacks) {
            switch (sAction) {
                case "Login":   // 登录失败
                case "Reject":
                    callback.onTerminal();
                    break;
                case "Logout":
                    callback.onLogOut();
                    break;
                case "Connect":
                    callback.onConnect();
                    break;
                case "Disconnect":
                    callback.onDisconnect();
                    break;
                case "Offline":
                    callback.onCaptureOffline(sCapID);
                    break;
                case "Message":
                    callback.onMessage(sData, sCapID);
                    break;
                case "Notify":
                    callback.onNotify(sData);
                    break;
            }
        }
    }
}
