/*
 * Runs the call screen for an incoming or outgoing door call: it reads the call parameters from
 * the launching Intent, connects the live video and audio through LiveManager, and shows a running
 * call clock. Buttons stay unclickable until the MyCallingCallback listener reports onConnect,
 * which enables them and restarts the clock. Hangup, the talk timeout and the remote terminate,
 * logout, disconnect and offline events all end in manualFinish. While the screen is paused
 * without being finished by choice, a SmallWinService floating window stands in for it, and
 * tapping that window brings this screen back with a resume flag.
 */
package com.oblafen.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.peergine.pglivemultidemoforas.R;
import com.oblafen.PhoneLogger;
import com.oblafen.base.AppManager;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.requestbean.CloseCallReq;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.subscriber.HttpObserver;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.utils.Utils;
import com.oblafen.constant.GlobalState;
import com.oblafen.peergine.IMessageCallback;
import com.oblafen.peergine.LiveManager;
import com.oblafen.services.SmallWinService;
import com.oblafen.util.SpeakerUtils;
import com.oblafen.websocket.bean.IntentParam;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 描述：来电等待（主动呼叫和被动呼叫）
 */
public class CallingActivity extends CallBaseActivity implements View.OnClickListener {
    /**
     * 视频
     */
    private ViewGroup remoteVideoView;
    /**
     * 小区名称
     */
    private TextView tvCommunityNameValue;
    /**
     * 呼叫对象名称
     */
    private TextView tvName;
    /**
     * 通话时间
     */
    private TextView tvCallTime;
    /**
     * 按扭
     */
    private View btnSpeaker, btnOpenDoor, btnHangup;
    /**
     * 计时器
     */
    private Disposable mTimer;
    /**
     * 接通时间
     */
    private long recordTime;

    IntentParam intentParam;//呼叫界面传来的参数
    private boolean enableVideo;//是否开启视频
    /**
     * Registered with LiveManager in initData; its events drive the connected state and most of
     * the ways this screen closes.
     */
    public MyCallingCallback mCallback=new MyCallingCallback();//监听

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lip_activity_calling);
        initializeControl();
        // errorFinish is true here, so a launch with no extras closes the screen instead of
        // leaving it empty.
        resetCallDataByIntent(getIntent(), true);
        // The clock starts before any connection, so it first counts the waiting time; onConnect
        // restarts it from zero.
        startTimerUpdateCallTime();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // errorFinish is false, so a later Intent with no extras only shows a toast and keeps the
        // current call on screen.
        resetCallDataByIntent(intent, false);
    }

    private void initializeControl() {
        remoteVideoView = findViewById(R.id.remoteVideoView);
        tvCommunityNameValue = findViewById(R.id.tvCommunityNameValue);
        tvName = findViewById(R.id.tvName);
        tvCallTime = findViewById(R.id.tvCallTime);

        btnSpeaker = findViewById(R.id.btnSpeaker);
        btnSpeaker.setOnClickListener(this);
        btnOpenDoor = findViewById(R.id.btnOpenDoor);
        btnOpenDoor.setOnClickListener(this);
        btnHangup = findViewById(R.id.btnHangup);
        btnHangup.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 根据Intent对通话数据进行设置。
     */
    private void resetCallDataByIntent(Intent intent, boolean errorFinish) {
        Bundle bundle = intent == null ? null : intent.getExtras();
        // A close flag takes priority over every other extra and finishes the screen without
        // reading call data.
        if (bundle != null && bundle.containsKey("key.CLOSE_CALL") && bundle.getBoolean("key.CLOSE_CALL")) {
            manualFinish();
            return;
        }
        if (bundle != null && bundle.containsKey("key.RESUME_CALL")) {//当前已有通话，则不支持变更通话数据
            return;
        }
        if (bundle != null) {
            // The parcelable read here is used by initData and by every close request, which reads
            // the device number, call id and number from it.
            intentParam = bundle.getParcelable("key.KEY_INTENT_PARAM");
            enableVideo = bundle.getBoolean("key.CALL_VIDEO_ENABLED");
            initData();
        } else {
            ToastUtils.show("获取通话信息失败");
            if (errorFinish)
                manualFinish();
        }
    }

    /**
     * 重置通话数据。
     */
    private void resetCallData(String displayName,String communityName) {
        // Puts the buttons back into the unconnected state, so a new call's data never starts with
        // door and speaker enabled.
        updateViewByDisconnected();
        setSpeaker();
        tvName.setText(displayName);
        tvCommunityNameValue.setText(communityName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the shared close-request observer so its result can no longer call back into
        // this destroyed screen.
        if(closeCall!=null)
            closeCall.cancel();
        if(SmallWinService.getInstance()!=null){
            SmallWinService.getInstance().hiddenWindow();
        }
        cancelProgressDialog();
        // Stops the live session and clears the global phone status last, so no call state
        // outlives the screen.
        LiveManager.getInstance().stopLive();
        GlobalState.cleanPhoneStatus();
    }

    /**
     * Left empty, so the back key does nothing; the screen only closes through hangup, the timeout
     * or a callback event.
     */
    @Override
    public void onBackPressed() {
    }

    private void updateViewByDisconnected() {
        btnSpeaker.setClickable(false);
        btnOpenDoor.setClickable(false);
    }

    private void updateViewByConnected() {
        // Posted with runOnUiThread so that callers off the main thread can still change the
        // views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSpeaker.setClickable(true);
                btnOpenDoor.setClickable(true);
            }
        });
    }

    /**
     * 设置声音
     */
    private void setSpeaker() {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager == null) {
            return;
        }
        // The speaker route only changes when an AudioManager is available, and it always starts
        // on the loudspeaker with the button selected.
        setSpeakerOn();
    }

    public void startTimerUpdateCallTime() {
        // Disposing the old timer keeps a restart from onConnect from leaving two clocks writing
        // to the same label.
        if (mTimer != null && !mTimer.isDisposed()) {//移除之前的计时器
            mTimer.dispose();
            mTimer = null;
        }
        // Elapsed time is measured from this point with the monotonic clock, so wall-clock changes
        // do not move the display.
        recordTime = SystemClock.elapsedRealtime();
        // Emits the values 1 to 60, one per second, starting after a one-second delay;
        // bindToDestroy ends the stream with the screen.
        mTimer = Observable.intervalRange(1, 60, 1, 1, TimeUnit.SECONDS) //从第一秒开始递增
                .compose(bindToDestroy()) //绑定生命周期
                .subscribeOn(Schedulers.newThread())
                .map(new Function<Long, String>() {
                    @Override
                    public String apply(Long aLong) throws Exception {
                        // For example, 75000 ms since the restart gives 75 seconds, which becomes
                        // "01:15", and 3725 seconds becomes "1:02:05".
                        int second = (int) Math.abs(recordTime - SystemClock.elapsedRealtime()) / 1000;
                        String time;
                        if (second < 60) {
                            time = String.format("00:%02d", second);
                        } else if (second < 3600) {
                            long sec = (second % 60);
                            second /= 60;
                            time = String.format("%02d:%02d", second, sec);
                        } else {
                            long sec = second % 60;
                            int min = (second % 3600) / 60;
                            int hour = second / 3600;
                            time = String.format("%d:%02d:%02d", hour, min, sec);
                        }
                        // About 60 seconds after the last restart (onCreate or onConnect), the
                        // call is closed as talkTimeout, and the screen closes once the platform
                        // answers. This runs on the timer thread, not the main thread.
                        if (aLong >= 60)
                        {
                            sendCloseCallReq(CloseCallReq.CloseType.talkTimeout);
                        }
                        return time;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (SmallWinService.getInstance() != null && !SmallWinService.getInstance().isHide())
                            SmallWinService.getInstance().setCallTimes(s);
                        // While the label still holds the waiting text, the time is appended to
                        // it; after onConnect sets "00:00", only the plain time is shown.
                        if (tvCallTime.getText().toString().contains("等待通话中"))
                            tvCallTime.setText(String.format("等待通话中%s", s));
                        else
                            tvCallTime.setText(s);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btnSpeaker) {
            toggleSpeaker();

        } else if (i == R.id.btnHangup) {
            hangup();

        } else if (i == R.id.btnOpenDoor) {
            openDoor();

        }
    }

    /**
     * 是否开启听筒
     */
    private void toggleSpeaker() {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager == null) {
            return;
        }
        // The selected state of btnSpeaker records the current route: selected means the
        // loudspeaker is on, unselected means the earpiece.
        if (btnSpeaker.isSelected()) {
            SpeakerUtils.closeSpeaker();
            btnSpeaker.setSelected(false);
            ToastUtils.show("声音将通过听筒播放");
        } else {
            setSpeakerOn();
            ToastUtils.show("声音将通过扬声器播放");
        }
    }

    private void setSpeakerOn() {
        SpeakerUtils.openSpeaker();
        btnSpeaker.setSelected(true);
    }

    /**
     * 发送开门命令
     */
    private void openDoor() {//JSON格式的控制消息
        // The message carries the logged-in user's person number; a success reply comes back as
        // openDoorResult and is handled in onMessage.
        String msg = String.format("{\"callevent\":\"requestOpenDoor\",\"personNo\":\"%s\"}", AppManager.getUserInfo().getPersonNo());
        LiveManager.getInstance().sendMsg(msg);
    }

    /**
     * 挂断并发送结束呼叫命令
     */
    HttpObserver<String> closeCall;
    private void sendCloseCallReq(CloseCallReq.CloseType closeType) {
        if (closeCall == null) {
            // Whether the platform accepts the request or not, the result hides the progress
            // dialog, shows any failure message and then finishes the screen.
            closeCall = new HttpObserver<String>() {
                @Override
                public void onHttpFinished(HttpResponse<String> response) {
                    PhoneLogger.i("sendRejectCallReq:"+response.toString());
                    cancelProgressDialog();
                    if (response != null && !response.isSucceed())
                        ToastUtils.show(response.getMessage());
                    manualFinish();
                }
            };
        }
        // The dialog stays up until onHttpFinished runs, so the user cannot act twice while the
        // close request is pending.
        showProgressDialog();
        Observable.just(1)
                .observeOn(Schedulers.io())
                .flatMap(new Function<Integer, ObservableSource<HttpResponse<String>>>() {
                    @Override
                    public ObservableSource<HttpResponse<String>> apply(Integer integer) throws Exception {
                        // The HTTP call is built on the io scheduler through flatMap, so the
                        // request is not issued from the main thread.
                        return HttpManager.sendCloseCallReq(intentParam.getDeviceno(), intentParam.getCallid(), intentParam.getNo(), closeType.getValue());
                    }
                })
                .subscribe(closeCall);
    }
    /**
     * 挂断并发送结束呼叫命令
     */
    private void hangup() {
        sendCloseCallReq(CloseCallReq.CloseType.normal);
    }

    /**
     * Stays true while the screen may be left without being closed, so onPause shows the floating
     * window; manualFinish clears it and onResume sets it again.
     */
    private boolean isSystemHidden = true;

    /**
     * 人为干预结束通话界面
     */
    private void manualFinish() {
        // Clearing the flag before finish means the onPause that follows does not bring the
        // floating window back.
        isSystemHidden = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SmallWinService.getInstance() != null)
                    SmallWinService.getInstance().hiddenWindow();
            }
        });
        // The isFinishing check keeps several close events in a row from calling finish more than
        // once.
        if (!isFinishing())
            finish();
    }


    public void initData() {
        // The listener has to be registered before liveConnect, so that an early onConnect is not
        // missed.
        LiveManager.getInstance().addEventListener(mCallback);
        PhoneLogger.i("显示视频:" + enableVideo);
        // With video off, the view is hidden but is still passed to liveConnect along with the
        // flag.
        if (!enableVideo)
            remoteVideoView.setVisibility(View.GONE);
        LiveManager.getInstance().liveConnect(remoteVideoView, enableVideo);
        resetCallData(intentParam.getDevicename(), intentParam.getCommunityname());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are consumed here and routed through SpeakerUtils, one step per press (on
        // key down); other keys go to the default handling.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (event.getAction() == KeyEvent.ACTION_DOWN) SpeakerUtils.lowerVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (event.getAction() == KeyEvent.ACTION_DOWN) SpeakerUtils.raiseVolume();
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Only a pause that manualFinish did not start shows the floating window, for example
            // when the user switches to another app during a call.
            if (isSystemHidden && SmallWinService.getInstance() != null) {
                SmallWinService.getInstance().showWindow();
                SmallWinService.getInstance().setChangeListener(new SmallWinService.CallProcessListener() {
                    @Override
                    public void onResumeStartState() {
                        // REORDER_TO_FRONT brings back the existing instance, which gets this
                        // Intent in onNewIntent, and the resume key makes resetCallDataByIntent
                        // keep the current call data.
                        Intent intent = new Intent(Utils.getApplicationContext(), CallingActivity.class);
                        Bundle bundle = new Bundle();
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                        bundle.putParcelable("key.RESUME_CALL", intentParam);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Coming back to the front always hides the floating window and re-arms the flag.
            if (SmallWinService.getInstance() != null) {
                SmallWinService.getInstance().hiddenWindow();
            }
            isSystemHidden = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class MyCallingCallback extends IMessageCallback {
        @Override
        public void onMessage(String sData, String sCapID) {
            try {
                JSONObject jObj = new JSONObject(sData);
                // Only a successful openDoorResult gives feedback; any other message, or JSON that
                // fails to parse, is logged and nothing more.
                if (jObj.has("callevent") && jObj.has("succeed") && jObj.getString("callevent").equalsIgnoreCase("openDoorResult") && jObj.getBoolean("succeed")) {
                    ToastUtils.show("开门成功");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PhoneLogger.i("onMessage: sData:" + sData + ",sCapID:" + sCapID);
        }

        @Override
        public void onNotify(String sData) {
            // Any notify payload that contains "terminate" closes the screen.
            if (sData.contains("terminate")) {
                manualFinish();
            }
        }

        @Override
        public void onLogOut() {
            ToastUtils.show("退出");
            manualFinish();
        }

        @Override
        public void onDisconnect() {
            manualFinish();
        }

        @Override
        public void onTerminal() {
            manualFinish();
        }

        @Override
        public void onCaptureOffline(String account) {
            // The account that went offline is shown before the screen closes.
            ToastUtils.show(String.format("拨号[%s]账户离线", account));
            manualFinish();
        }

        @Override
        public void onConnect() {
            // Enables the buttons, resets the label and restarts the clock, which also restarts
            // the sixty-second talk timeout from this moment.
            updateViewByConnected();
            tvCallTime.setText("00:00");
            startTimerUpdateCallTime();
        }
    }
}
