/*
 * Shows one incoming call while it waits to be answered, and settles the wait through the Callback
 * that the host Activity implements. onViewCreated reads the IncomingCall from the arguments,
 * starts ringing and arms a timeout timer. It then arms either a 3-second auto-answer timer or a
 * server check that the call is still valid. Decline, accept, timeout, an invalid call,
 * termination and removal each first disable the three buttons, cancel the other pending timers or
 * requests and stop ringing, so the buttons' clickable flag doubles as the shared "still waiting"
 * marker. Accepting sends an agree request whose response fills connection details into the
 * IncomingCall before it goes to the host. Failures and endings play a tone first and notify the
 * host only after the tone completes.
 */
package com.oblafen.fragment;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peergine.pglivemultidemoforas.R;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ForwardScope;
import com.oblafen.IncomingMessageType;
import com.oblafen.PhoneLogger;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.requestbean.ArgeeCallResp;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.preferences.PhonePreferencesHelper;
import com.oblafen.base.utils.Utils;
import com.oblafen.bean.IncomingCall;
import com.oblafen.manager.CallAudioManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 来电待接听
 */
public class CallWaitingFragment extends CallFragment {

    /**
     * Log tag used by the decline and answer request logging below.
     */
    private static final String TAG = "CallWaitingFragment";
    /**
     * Fragment参数对象KEY
     */
    private static final String ARGUMENTS_KEY_INCOMING_CALL = "key.INCOMING_CALL";

    /**
     * 视图UI
     */
    private TextView tvCommunityName;
    private TextView tvDeviceName;
    private View btnDecline;
    private View btnSwitchAudio;
    private View btnAccept;

    /**
     * 内部业务需要
     */
    private IncomingCall incomingCall;
    /**
     * Created in onViewCreated only once a call is present, so it stays null when the arguments
     * are empty; stopRinging and onDestroy check for that.
     */
    private CallAudioManager callAudioManager;
    /**
     * Each of the four disposables holds one pending job; the dispose helpers skip null or
     * finished ones, so any ending path can call them in any order, even for jobs that were never
     * started.
     */
    private Disposable timeOutDisposable;
    private Disposable autoAnswerDisposable;
    private Disposable confirmDisposable;
    private Disposable requestAgreeDisposable;

    /**
     * Set in onAttach and cleared in onDestroy; every use is null-checked because sound completion
     * listeners can report back later.
     */
    private Callback mCallback;

    /**
     * Stores the call as a Serializable argument, which the framework keeps when it recreates the
     * fragment, so onViewCreated can always read it back from the arguments.
     */
    public static CallWaitingFragment newInstance(IncomingCall incomingCall) {
        CallWaitingFragment targetFragment = new CallWaitingFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENTS_KEY_INCOMING_CALL, incomingCall);
        targetFragment.setArguments(arguments);

        return targetFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement Callback.
        this.mCallback = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View createView = inflater.inflate(R.layout.calllib_fragment_incoming_calls, container, false);
        this.tvCommunityName = createView.findViewById(R.id.tvCommunityName);
        this.tvDeviceName = createView.findViewById(R.id.tvDeviceName);
        this.btnDecline = createView.findViewById(R.id.btnDecline);
        this.btnSwitchAudio = createView.findViewById(R.id.btnSwitchAudio);
        this.btnAccept = createView.findViewById(R.id.btnAccept);
        return createView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        // Missing arguments and a missing key are handled the same way; in both cases the host is
        // told, and no listeners, ringing or timers are set up.
        this.incomingCall = (arguments == null) ? null : (IncomingCall) arguments.getSerializable(ARGUMENTS_KEY_INCOMING_CALL);
        if (incomingCall == null) {
            if (this.mCallback != null) {
                this.mCallback.onWaitingCallArgumentsEmpty();
            }
            return;
        }

        this.tvCommunityName.setText(incomingCall.getCommunityName());
        this.tvDeviceName.setText(incomingCall.getDeviceName());

        this.btnDecline.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                clickDeclineIncomingCall(CallWaitingFragment.this.incomingCall, "拒绝接听");
            }
        });
        // The switch-audio button answers in audio-only mode (enableVideo false), while the accept
        // button below answers with video.
        this.btnSwitchAudio.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                clickAcceptIncomingCall(CallWaitingFragment.this.incomingCall, false);
            }
        });
        this.btnAccept.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                clickAcceptIncomingCall(CallWaitingFragment.this.incomingCall, true);
            }
        });
        this.callAudioManager = new CallAudioManager(getContext());
        // The ringing mode depends on whether the message type equals the NOTIFY name; a null
        // message type makes TextUtils.equals return false.
        this.callAudioManager.startRinging(TextUtils.equals(IncomingMessageType.NOTIFY.mName, incomingCall.getMessageType()));

        // The timeout timer runs in both branches. With auto-answer on and, for example, 2 seconds
        // remaining, the timeout fires first at 2 s and cancels the 3-second auto-answer; with 10
        // seconds remaining, auto-answer wins at 3 s and cancels the timeout.
        timerTimeOutCloseIncomingCall(incomingCall);
        if (PhonePreferencesHelper.isIncomingCallAutoAnswer()) {
            timerAutoAnswerIncomingCall(incomingCall);
        } else {
            // The validity check runs only when the call is neither already confirmed nor
            // delivered as a SOCKET message; with auto-answer on, no check is made.
            if (!incomingCall.isConfirmedCalling() && !IncomingMessageType.SOCKET.mName.equals(incomingCall.getMessageType())) {
                confirmedCalling(incomingCall);
            }
        }
    }

    @Override
    public void onStart() {
        // Runs on every start, so the microphone permission is checked again each time the
        // fragment becomes visible.
        super.onStart();
        // 检测录音权限
        PermissionX.init(this).permissions(Manifest.permission.RECORD_AUDIO)
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        scope.showForwardToSettingsDialog(deniedList, Utils.getString(com.oblafen.base.R.string.app_name) +
                                        "已被禁止录音权限，请到权限管理重新授权。",
                                "去设置", "取消");
                    }
                }).request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        // Both lists being empty is treated as no real result, and nothing
                        // happens. A denial declines the call only while it still waits (buttons clickable).
                        if ((grantedList != null && grantedList.size() > 0) || (deniedList != null && deniedList.size() > 0)) {
                            // The decline reason passed on to the host is the permission failure
                            // text, not the user's decline text.
                            if (!allGranted && btnDecline.isClickable()) {
                                clickDeclineIncomingCall(CallWaitingFragment.this.incomingCall, "获取麦克风权限失败");
                            }
                        }
                    }
                });
    }

    /**
     * 计时超过剩余接听时间关闭
     */
    private void timerTimeOutCloseIncomingCall(IncomingCall incomingCall) {
        int remainTime = incomingCall.getWaitingRemainTime(); // 计算剩余时间
        // A remaining time of zero or below becomes 1 second. For example, -5 still waits 1 s and
        // then runs the unanswered path, instead of passing a non-positive delay.
        this.timeOutDisposable = Observable.timer((remainTime <= 0) ? 1 : remainTime, TimeUnit.SECONDS)
                .compose(CallWaitingFragment.this.<Long>bindToDestroy())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Buttons are disabled first so that a late click or a permission result
                        // can no longer start a second ending. The competing auto-answer and
                        // validity jobs are cancelled next.
                        disableClickable();
                        disposeTimerAutoAnswerIncomingCall();
                        disposeConfirmedCalling();
                        stopRinging();

                        // 来电无人接听播放提示音
                        callAudioManager.playCallErrorSound(AudioManager.STREAM_RING,
                                new CallAudioManager.CallErrorPlayerListener() {
                                    @Override
                                    public void onCallErrorPlayerComplete() {
                                        if (mCallback != null) {
                                            // The host hears about the unanswered call only after
                                            // the error tone finishes playing.
                                            mCallback.onWaitingCallTimeOutUnanswered(incomingCall);
                                        }
                                    }
                                });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    private void disposeTimerTimeOutCloseIncomingCall() {
        if (this.timeOutDisposable != null && !this.timeOutDisposable.isDisposed()) {
            this.timeOutDisposable.dispose();
        }
    }

    /**
     * 计时（3秒）到达自动接听
     */
    private void timerAutoAnswerIncomingCall(IncomingCall incomingCall) {
        // The 3-second delay is fixed. Auto-answer always requests with enableVideo true, the same
        // as the accept button.
        this.autoAnswerDisposable = Observable.timer(3, TimeUnit.SECONDS)
                .compose(CallWaitingFragment.this.<Long>bindToDestroy())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        disableClickable();
                        disposeTimerTimeOutCloseIncomingCall();
                        disposeConfirmedCalling();
                        stopRinging();

                        requestAgreeIncomingCall(incomingCall, true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    private void disposeTimerAutoAnswerIncomingCall() {
        if (this.autoAnswerDisposable != null && !this.autoAnswerDisposable.isDisposed()) {
            this.autoAnswerDisposable.dispose();
        }
    }

    /**
     * 确认通话是否有效
     */
    private void confirmedCalling(IncomingCall incomingCall) {
        // A successful response does nothing, so the call keeps ringing until the user acts or the
        // timeout fires.
        this.confirmDisposable = HttpManager.confirmCallValid(incomingCall.getCallId(), incomingCall.getDeviceNo())
                .compose(CallWaitingFragment.this.<HttpResponse<String>>bindToDestroy())
                .subscribeOn(CallWaitingFragment.this.<HttpResponse<String>>subscribeOnHttp())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpResponse<String>>() {
                    @Override
                    public void accept(HttpResponse<String> stringHttpResponse) throws Exception {
                        if (!stringHttpResponse.isSucceed()) {
                            disableClickable();
                            disposeTimerTimeOutCloseIncomingCall();
                            disposeTimerAutoAnswerIncomingCall();
                            stopRinging();

                            // 提示通话无效
                            String message = stringHttpResponse.getMessage();
                            // An empty server message falls back to a fixed "call confirmed
                            // invalid" text.
                            onAnswerFail(incomingCall, (TextUtils.isEmpty(message)) ? "通话已确认无效" : message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // 发现检测到超时就接听无效不再进行接听等待
                        if (incomingCall.isSureCallTimeout()) {
                            disableClickable();
                            disposeTimerTimeOutCloseIncomingCall();
                            disposeTimerAutoAnswerIncomingCall();
                            stopRinging();

                            // 提示通话无效
                            onAnswerFail(incomingCall, "通话超时无效");
                        }
                    }
                });
    }

    private void disposeConfirmedCalling() {
        if (this.confirmDisposable != null && !this.confirmDisposable.isDisposed()) {
            this.confirmDisposable.dispose();
        }
    }

    /**
     * 拒绝接听
     */
    private void clickDeclineIncomingCall(IncomingCall incomingCall, String message) {
        // Declining shuts down every pending job before anything is sent, so no timer can accept
        // or time out the call afterwards.
        disableClickable();
        disposeTimerTimeOutCloseIncomingCall();
        disposeTimerAutoAnswerIncomingCall();
        disposeConfirmedCalling();
        stopRinging();

        // The reject request is not bound to the fragment's lifetime, not observed on the main
        // thread and not stored, so nothing here cancels it. Its result, success or error, is only
        // logged.
        HttpManager.sendRejectCallReq(incomingCall.getDeviceNo(), incomingCall.getCallId(), incomingCall.getMessageTypeStatus())
                .subscribeOn(subscribeOnHttp())
                .subscribe(new Consumer<HttpResponse<String>>() {
                    @Override
                    public void accept(HttpResponse<String> stringHttpResponse) throws Exception {
                        PhoneLogger.d(TAG, "拒绝接听来电(" + message + ")Http请求响应结果：" + stringHttpResponse.toString());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        HttpError httpError = HttpError.handlException(throwable);
                        PhoneLogger.d(TAG, "拒绝接听来电(" + message + ")Http请求响应异常结果：" + httpError.getErrorDetailMessage());
                    }
                });

        // The end tone plays while the reject request is still pending. The host is told about the
        // decline when the tone completes, whatever the HTTP outcome.
        callAudioManager.playCallEndSound(AudioManager.STREAM_RING, new CallAudioManager.CallEndPlayerListener() {
            @Override
            public void onCallEndPlayerComplete() {
                if (mCallback != null) {
                    mCallback.onWaitingCallDecline(incomingCall, message);
                }
            }
        });
    }

    /**
     * 接听
     *
     * @param enableVideo  true为音视频、false为音频模式
     */
    private void clickAcceptIncomingCall(IncomingCall incomingCall, boolean enableVideo) {
        // Shared by both answer buttons: it halts the timers, the validity check and ringing
        // before the agree request, so only that request can settle the call.
        disableClickable();
        disposeTimerTimeOutCloseIncomingCall();
        disposeTimerAutoAnswerIncomingCall();
        disposeConfirmedCalling();
        stopRinging();

        requestAgreeIncomingCall(incomingCall, enableVideo);
    }

    /**
     * Only stops clicks; the buttons stay visible. onStart reads btnDecline's flag to tell whether
     * the call is still waiting.
     */
    private void disableClickable() {
        this.btnDecline.setClickable(false);
        this.btnAccept.setClickable(false);
        this.btnSwitchAudio.setClickable(false);
    }

    /**
     * 请求接听
     *
     * @param enableVideo  true为音视频、false为音频模式
     */
    private void requestAgreeIncomingCall(IncomingCall incomingCall, final boolean enableVideo) {
        // Stored so that onCallTerminateMessage can cancel a pending answer when the call ends
        // from the other side.
        this.requestAgreeDisposable = HttpManager.sendAgreeCallReq(incomingCall.getDeviceNo(), incomingCall.getCallId(), incomingCall.getMessageTypeStatus())
                .compose(CallWaitingFragment.this.<HttpResponse<ArgeeCallResp>>bindToDestroy())
                .compose(CallWaitingFragment.this.<HttpResponse<ArgeeCallResp>>bindProgressDialog("通话接听中…", true))
                .subscribeOn(CallWaitingFragment.this.<HttpResponse<ArgeeCallResp>>subscribeOnHttp())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpResponse<ArgeeCallResp>>() {
                    @Override
                    public void accept(HttpResponse<ArgeeCallResp> agreeCallResponse) throws Exception {
                        // The subscription disposes itself once a response arrives, so a later
                        // terminate message finds it already disposed.
                        if (requestAgreeDisposable != null && !requestAgreeDisposable.isDisposed()) {
                            requestAgreeDisposable.dispose();
                        }
                        PhoneLogger.i(TAG, "接听来电Http请求响应结果：" + agreeCallResponse.toString());
                        if (!agreeCallResponse.isSucceed()) {
                            String message = agreeCallResponse.getMessage();
                            onAnswerFail(incomingCall, (TextUtils.isEmpty(message)) ? "通话接听失败" : message);
                        } else {
                            // A successful status with null data is still treated as a failed
                            // answer.
                            if (agreeCallResponse.getData() == null) {
                                onAnswerFail(incomingCall, "通话接听响应数据为空");
                            } else {
                                ArgeeCallResp followCallAnswer = agreeCallResponse.getData();

                                // Connection details from the response are written into the same
                                // IncomingCall object that is then handed to the host, together
                                // with the chosen video mode.
                                incomingCall.setAccountRecordNo(followCallAnswer.getNo());
                                incomingCall.setConnectDomain(followCallAnswer.getUrl());
                                incomingCall.setConnectAccount(followCallAnswer.getAccount());
                                incomingCall.setConnectPassword(followCallAnswer.getPwd());

                                incomingCall.setEnableVideo(enableVideo);

                                if (mCallback != null) {
                                    mCallback.onWaitingCallAnswerSuccess(incomingCall);
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        HttpError httpError = HttpError.handlException(throwable);
                        PhoneLogger.i(TAG, "接听来电Http请求响应异常结果：" + httpError.getErrorDetailMessage());

                        // The failure text shown is HttpError's message, while the log above
                        // records its detailed message.
                        onAnswerFail(incomingCall, httpError.getErrorMessage());
                    }
                });
    }

    /**
     * 接听失败
     */
    private void onAnswerFail(final IncomingCall incomingCall, final String message) {
        // Common failure ending: it only plays the error tone and reports to the host. Callers
        // must already have disabled the buttons and stopped ringing and the timers.
        callAudioManager.playCallErrorSound(AudioManager.STREAM_RING, new CallAudioManager.CallErrorPlayerListener() {
            @Override
            public void onCallErrorPlayerComplete() {
                if (mCallback != null) {
                    mCallback.onWaitingCallAnswerFail(incomingCall, message);
                }
            }
        });
    }

    /**
     * 挂断通话、取消通话和接听状态（呼入通话）
     *
     * @param answered true已接听、false为挂断
     */
    public boolean onCallTerminateMessage(String callId, final boolean answered, final String message) {
        // Returns true only when callId matches this fragment's call. An empty or different id
        // returns false and changes nothing here.
        if (TextUtils.isEmpty(callId)) {
            return false;
        }
        if (this.incomingCall != null && TextUtils.equals(callId, this.incomingCall.getCallId())) {
            disableClickable();
            disposeTimerTimeOutCloseIncomingCall();
            disposeTimerAutoAnswerIncomingCall();
            disposeConfirmedCalling();
            // Unlike removeIncomingCall, this also cancels a pending agree request, so a late
            // answer response cannot report success after the call ended.
            if (this.requestAgreeDisposable != null) {
                this.requestAgreeDisposable.dispose();
            }
            stopRinging();

            callAudioManager.playCallEndSound(AudioManager.STREAM_RING, new CallAudioManager.CallEndPlayerListener() {
                @Override
                public void onCallEndPlayerComplete() {
                    if (mCallback != null) {
                        // answered true means someone else took the call and the given message is
                        // passed on; false means the caller cancelled, reported as an answer
                        // failure with a fixed "other side cancelled" text.
                        if (answered) {
                            mCallback.onWaitingCallAnsweredBySomeone(incomingCall, message);
                        } else {
                            mCallback.onWaitingCallAnswerFail(incomingCall, "对方取消通话");
                        }
                    }
                }
            });

            return true;
        }
        return false;
    }

    /**
     * 移除来电
     */
    public boolean removeIncomingCall(String callId) {
        // Same matching as onCallTerminateMessage but silent: no tone plays, no callback runs and
        // a pending agree request is left running.
        if (TextUtils.isEmpty(callId)) {
            return false;
        }
        if (this.incomingCall != null && TextUtils.equals(callId, this.incomingCall.getCallId())) {
            disableClickable();
            disposeTimerTimeOutCloseIncomingCall();
            disposeTimerAutoAnswerIncomingCall();
            disposeConfirmedCalling();
            stopRinging();

            return true;
        }
        return false;
    }

    private void stopRinging() {
        if (this.callAudioManager != null) {
            this.callAudioManager.stopRinging();
        }
    }

    @Override
    public void onDestroy() {
        // The audio manager is released before the base class is destroyed; clearing mCallback
        // afterwards makes the null checks in the completion listeners skip reporting.
        if (this.callAudioManager != null) {
            this.callAudioManager.destroy();
        }
        super.onDestroy();

        this.mCallback = null;
    }

    /**
     * One method for each way the wait ends. Decline, timeout and answer success each have their
     * own; invalid calls, failed answers and caller cancellation share onWaitingCallAnswerFail
     * with different messages.
     */
    public interface Callback {

        /**
         * 丢失 incomingCall 参数对象
         */
        void onWaitingCallArgumentsEmpty();

        /**
         * 被其他人接听
         */
        void onWaitingCallAnsweredBySomeone(IncomingCall incomingCall, String message);

        /**
         * 来电等待接听失败
         */
        void onWaitingCallAnswerFail(IncomingCall incomingCall, String message);

        /**
         * 不接听--直接放弃接听（超时无人接听情况）
         */
        void onWaitingCallTimeOutUnanswered(IncomingCall incomingCall);

        /**
         * 不接听--用户拒绝接听
         */
        void onWaitingCallDecline(IncomingCall incomingCall, String message);

        /**
         * 成功接听的操作
         */
        void onWaitingCallAnswerSuccess(final IncomingCall incomingCall);

    }
}
