/*
 * Answers one incoming intercom call that is passed in through the fragment arguments, and drives
 * the call screen from LiveRender events. onViewCreated reads the IncomingCall and fills the
 * labels. It then starts the call through the liveRender field, whose callbacks update the status
 * text, the audio route and the controls as the call connects. When the call errors or ends, those
 * callbacks may report the close to the server, play a sound, and then notify the host Activity
 * through Callback. The host must implement Callback. It can also forward server terminate
 * messages through onCallTerminateMessage, and hanging up comes from the button or from onDestroy.
 */
package com.oblafen.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.peergine.pglivemultidemoforas.R;
import com.oblafen.PhoneLogger;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.network.NetworkReceiver;
import com.oblafen.base.utils.DateUtils;
import com.oblafen.bean.IncomingCall;
import com.oblafen.manager.CallAudioManager;
import com.oblafen.pglive.LiveRender;
import com.oblafen.pglive.LiveVideoStatus;
import com.oblafen.pglive.RenderEndReason;
import com.oblafen.pglive.RenderErrorReason;

import io.reactivex.functions.Consumer;

import static com.oblafen.base.rxjava.schedulers.SchedulersProvider.observeOnHttp;

public class CallAnsweringFragment extends CallFragment {
    private static final String TAG = CallAnsweringFragment.class.getSimpleName();
    /**
     * Bundle key that newInstance writes and onViewCreated reads.
     */
    private static final String ARGUMENTS_KEY_INCOMING_CALL = "key.INCOMING_CALL";

    /**
     * Implemented by the host context. onCallError and onCallEnd fire only after the matching
     * sound finishes, and endCallTime is the current date at that moment.
     */
    public interface Callback {
        void onAnsweringCallArgumentsEmpty();

        void onCallError(String callId, boolean isConnected, String startCallTime
                , String endCallTime, String message, int callDuration, boolean isOpenGate);

        void onCallEnd(String callId, boolean isConnected, String startCallTime
                , String endCallTime, String message, int callDuration, boolean isOpenGate);
    }


    /**
     * The IncomingCall is stored with putSerializable, so it must be Serializable, and the
     * fragment gets its own deserialized copy back from the arguments.
     */
    public static CallAnsweringFragment newInstance(IncomingCall incomingCall) {
        CallAnsweringFragment fragment = new CallAnsweringFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENTS_KEY_INCOMING_CALL, incomingCall);
        fragment.setArguments(args);
        return fragment;
    }

    private CallAudioManager callAudioManager;

    private FrameLayout remoteVideoView;
    private TextView tvCommunityName;
    private TextView tvDeviceName;
    private TextView tvCallDuration;
    private View layoutSpeaker;
    private View btnSpeaker;
    private View btnHangup;
    private View layoutOpenDoor;
    private View btnOpenDoor;

    /**
     * Stays null when the arguments lack a call, and onCallTerminateMessage and
     * requestCloseIncomingCall then do nothing.
     */
    private IncomingCall incomingCall;

    private Callback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement Callback.
        mCallback = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.calllib_fragment_call_answering, container, false);
        remoteVideoView = contentView.findViewById(R.id.remoteVideoView);
        tvCommunityName = contentView.findViewById(R.id.tvCommunityName);
        tvDeviceName = contentView.findViewById(R.id.tvDeviceName);
        tvCallDuration = contentView.findViewById(R.id.tvCallDuration);

        layoutSpeaker = contentView.findViewById(R.id.layoutSpeaker);
        btnSpeaker = contentView.findViewById(R.id.btnSpeaker);

        btnHangup = contentView.findViewById(R.id.btnHangup);

        layoutOpenDoor = contentView.findViewById(R.id.layoutOpenDoor);
        btnOpenDoor = contentView.findViewById(R.id.btnOpenDoor);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // The arguments are null when the fragment was created without newInstance.
        incomingCall = args == null ? null : (IncomingCall) args.getSerializable(ARGUMENTS_KEY_INCOMING_CALL);
        if (incomingCall == null) {
            if (mCallback != null) {
                mCallback.onAnsweringCallArgumentsEmpty();
            }
            // This early return leaves callAudioManager null and starts no call, which is why
            // onDestroy null-checks the audio manager.
            return;
        }
        callAudioManager = new CallAudioManager(getContext());
        tvCommunityName.setText(incomingCall.getCommunityName());
        tvDeviceName.setText(incomingCall.getDeviceName());
        // Placeholder status text, which the render callbacks later replace with connecting,
        // connected and then the running duration.
        tvCallDuration.setText("通话服务登录中…");
        startAnsweringIncomingCall(incomingCall);
        // Click handling is disabled and the controls are hidden before hangup, so no speaker
        // toggle or door request can fire while the call is being torn down.
        btnHangup.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                btnHangup.setClickable(false);
                layoutSpeaker.setVisibility(View.INVISIBLE);
                layoutOpenDoor.setVisibility(View.INVISIBLE);
                liveRender.hangup();
            }
        });
    }

    /**
     * Returns true only when callId matches this call, even if the render has already been
     * released, so the caller knows the message belonged here. Returns false for an empty id, for
     * a different call, or when no call was loaded, so the caller can route the message elsewhere.
     */
    public boolean onCallTerminateMessage(String callId, boolean appActive, String message) {
        if (TextUtils.isEmpty(callId)) return false;
        if (incomingCall == null || !callId.equals(incomingCall.getCallId())) return false;
        if (!liveRender.isReleased()) {
            liveRender.terminate(appActive,message);
        }
        return true;
    }

    /**
     * Passes the call's connect credentials and the remote video container to the render, which
     * places remote video in remoteVideoView when enableVideo is set.
     */
    private void startAnsweringIncomingCall(IncomingCall incomingCall) {
        String callId = incomingCall.getCallId();
        String connectDomain = incomingCall.getConnectDomain();
        String connectAccount = incomingCall.getConnectAccount();
        String connectPassword = incomingCall.getConnectPassword();
        boolean enableVideo = incomingCall.isEnableVideo();
        liveRender.startCall(getContext(), incomingCall.getPersonNo(),
                callId, connectDomain, connectAccount, connectPassword, remoteVideoView, enableVideo);
    }


    /**
     * The selected state of btnSpeaker mirrors the current audio route. callConnecting selects it
     * when audio goes to the speaker, so the first tap switches to the earpiece.
     */
    private void toggleSpeaker() {
        if (btnSpeaker.isSelected()) {
            callAudioManager.routeAudioToEarPiece();
            btnSpeaker.setSelected(false);
            showToast("声音将通过听筒播放");
        } else {
            callAudioManager.routeAudioToSpeaker();
            btnSpeaker.setSelected(true);
            showToast("声音将通过扬声器播放");
        }
    }


    /**
     * Reports the close of this call to the server with a numeric status that the callers derive
     * from the error or end reason. This is fire-and-forget: the Disposable is not kept, and
     * success, server-side failure and HTTP failure are all only logged.
     */
    public void requestCloseIncomingCall(String status) {
        if (incomingCall == null) {
            return;
        }
        String deviceNo = incomingCall.getDeviceNo();
        String callId = incomingCall.getCallId();
        String accountRecordNo = incomingCall.getAccountRecordNo();
        HttpManager.sendCloseCallReq(deviceNo, callId, accountRecordNo, status)
                .subscribeOn(observeOnHttp())
                .subscribe(new Consumer<HttpResponse<String>>() {
                    @Override
                    public void accept(HttpResponse<String> response) throws Exception {
                        if (!response.isSucceed()) {
                            PhoneLogger.i(TAG, "来电通话结束释放失败(callId：" + callId + "，status：" + status + ") ：" + response.getDetailMessage());
                            return;
                        }
                        PhoneLogger.i(TAG, "来电通话结束释放成功(callId：" + callId + "，status：" + status + ") ：" + response.getMessage());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Converts the throwable into an HttpError so the log carries its detail
                        // message.
                        HttpError error = HttpError.handlException(throwable);
                        PhoneLogger.i(TAG, "来电通话结束释放Http请求失败(callId：" + callId + "，state：" + status + ") ：" + error.getErrorDetailMessage());
                    }
                });
    }

    @Override
    public void onDestroy() {
        // A call still going is hung up, which releases the render; an ended one is left alone.
        liveRender.hangup();
        // Audio is put back to normal mode before the manager is destroyed. The manager is null
        // when the arguments had no call.
        if (callAudioManager != null) {
            callAudioManager.setAudioManagerNormalMode();
            callAudioManager.destroy();
        }
        super.onDestroy();
    }


    /**
     * Created together with the fragment, so it exists before onViewCreated and can be used by the
     * hang-up button and onDestroy. Its callbacks use the views and callAudioManager set up in
     * onCreateView and onViewCreated.
     */
    private final LiveRender liveRender = new LiveRender() {
        @Override
        public void callConnecting(String callId) {
            tvCallDuration.setText("通话连接建立中…");
            // Audio starts on the speaker, and the button is selected to match so that
            // toggleSpeaker's state stays consistent.
            callAudioManager.routeAudioToSpeaker();
            btnSpeaker.setSelected(true);
        }


        @Override
        public void callConnected(String callId) {
            tvCallDuration.setText("通话连接建立成功");
            layoutSpeaker.setVisibility(View.VISIBLE);
            // The speaker and door listeners are attached only after the call connects, so these
            // controls do nothing before that. Repeat taps are throttled with windows of 1000 and
            // 1200.
            btnSpeaker.setOnClickListener(new ThrottleFirstClickListener(1000) {
                @Override
                public void onThrottleFirstClick(View v) {
                    toggleSpeaker();
                }
            });
            layoutOpenDoor.setVisibility(View.VISIBLE);
            btnOpenDoor.setOnClickListener(new ThrottleFirstClickListener(1200) {
                @Override
                public void onThrottleFirstClick(View v) {
                    liveRender.sendRequestOpenDoorMessage();
                }
            });
        }

        @Override
        public void updateCallDuration(String callId, long duration) {
            // Formats a duration in seconds. For example, 45 gives "00:45", 125 gives "02:05", and
            // 3725 gives 1 hour, 2 minutes and 5 seconds, shown as "1:02:05" with the hour not
            // zero-padded.
            String durationTxt;
            if (duration < 60) {
                durationTxt = String.format("00:%02d", duration);
            } else if (duration < 60 * 60) {
                int minute = (int) (duration / 60);
                long second = duration % 60;
                durationTxt = String.format("%02d:%02d", minute, second);
            } else {
                int hour = (int) (duration / 3600);
                int minute = (int) (duration % 3600 / 60);
                long second = duration % 60;
                durationTxt = String.format("%d:%02d:%02d", hour, minute, second);
            }
            tvCallDuration.setText(durationTxt);
        }

        @Override
        public void localNetworkAnomaly(String callId) {
            // The current connectivity from NetworkReceiver picks between an instability message
            // and a disconnected message.
            if (NetworkReceiver.isConnected()) {
                showToast(getString(R.string.call_network_instability));
            } else {
                showToast(getString(R.string.call_network_disconnected));
            }
        }

        @Override
        public void remoteNetworkAnomaly(String callId) {
            showToast(getString(R.string.call_remote_network_instability));
        }


        @Override
        public void openDoorResult(String callId, boolean isOpen, String message) {
            showToast(isOpen ? "开门成功" : "开门失败");
        }

        @Override
        public void callError(final String callId, RenderErrorReason errorReason
                , final boolean isConnected, final String connectTime, final int duration
                , final boolean isOpen, final String message) {
            // Every error reason is mapped to a platform status and reported to the server. The
            // host is told only after the error sound has finished playing.
            int uploadPlatformStatus = RenderErrorReason.getUploadPlatformStatus(errorReason);
            requestCloseIncomingCall(String.valueOf(uploadPlatformStatus));
            callAudioManager.playCallErrorSound(new CallAudioManager.CallErrorPlayerListener() {
                @Override
                public void onCallErrorPlayerComplete() {
                    if (mCallback != null) {
                        String currentDate = DateUtils.getCurrentDateSimpleFormat();
                        mCallback.onCallError(callId, isConnected, connectTime, currentDate, message, duration, isOpen);
                    }
                }
            });
        }

        @Override
        public void callEnd(final String callId, RenderEndReason endReason, final boolean isConnected
                , final String connectTime, final int duration, final boolean isOpen, final String message) {
            // The Answered, Terminated and Cancelled end reasons send no close report. Every other
            // end reason reports its mapped platform status.
            if (endReason != RenderEndReason.Answered && endReason != RenderEndReason.Terminated && endReason != RenderEndReason.Cancelled) {
                int uploadPlatformStatus = RenderEndReason.getUploadPlatformStatus(endReason);
                requestCloseIncomingCall(String.valueOf(uploadPlatformStatus));
            }
            // The end sound plays for every end reason, and the host callback runs only when
            // playback completes.
            callAudioManager.playCallEndSound(new CallAudioManager.CallEndPlayerListener() {
                @Override
                public void onCallEndPlayerComplete() {
                    if (mCallback != null) {
                        String currentDate = DateUtils.getCurrentDateSimpleFormat();
                        mCallback.onCallEnd(callId, isConnected, connectTime, currentDate, message, duration, isOpen);
                    }
                }
            });
        }


        // Live video statistics are received and ignored.
        @Override
        public void updateLiveStats(final String callId, final LiveVideoStatus status) {
        }
    };
}
