/*
 * Hosts one incoming call in a single container. It starts with a waiting fragment built from the
 * IncomingCall extra, swaps to an answering fragment when answering succeeds, and finishes on
 * every other outcome the fragments report. Close-call messages from WebSocketManager arrive
 * through a listener held from onCreate to onDestroy and are forwarded to whichever fragment
 * currently sits in the container.
 */
package com.oblafen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.bean.IncomingCall;
import com.oblafen.fragment.CallAnsweringFragment;
import com.oblafen.fragment.CallWaitingFragment;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.websocket.WebSocketManager;

/**
 * 来电界面：先是待接听（CallWaitingFragment），接听成功后换成通话中（CallAnsweringFragment）；来电结束即关闭。
 * 平台的 closecall 交给正在显示的 Fragment。
 */
public class CallIncomingActivity extends BaseActivity implements CallWaitingFragment.Callback,
        CallAnsweringFragment.Callback, WebSocketManager.CallCloseListener {

    private static final String KEY_INCOMING_CALL = "key.INCOMING_CALL";

    public static void start(Context context, IncomingCall incomingCall) {
        context.startActivity(getStartIntent(context, incomingCall));
    }

    public static Intent getStartIntent(Context context, IncomingCall incomingCall) {
        Intent intent = new Intent(context, CallIncomingActivity.class);
        // NEW_TASK lets start be called from a non-Activity context such as a service or the
        // application context, where Android requires the flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_INCOMING_CALL, incomingCall);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calllib_activity_call_incoming);
        // Only on a fresh start: after recreation the fragment manager restores the current
        // fragment itself, and adding another waiting fragment would put a second one in the
        // container.
        if (savedInstanceState == null) {
            IncomingCall incomingCall = (IncomingCall) getIntent().getSerializableExtra(KEY_INCOMING_CALL);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.callContainer, CallWaitingFragment.newInstance(incomingCall)).commit();
        }
        // Registered here and removed in onDestroy, so close-call messages keep reaching the
        // fragments for the activity's whole life, even while it is stopped.
        WebSocketManager.addCallCloseListener(this);
    }

    @Override
    protected void onDestroy() {
        WebSocketManager.removeCallCloseListener(this);
        super.onDestroy();
    }

    /**
     * 来电只能拒绝、挂断或等它结束
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 平台结束来电（主线程）：不是本界面的来电时 Fragment 不理会
     */
    @Override
    public void onReceivedCloseCall(String callId, String message) {
        // The container only ever gets one add and then replaces, so its fragment type says
        // whether the call is still waiting or already answered. Any other fragment, or none,
        // leaves the message unhandled.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.callContainer);
        if (fragment instanceof CallWaitingFragment) {
            ((CallWaitingFragment) fragment).onCallTerminateMessage(callId, false, message);
        } else if (fragment instanceof CallAnsweringFragment) {
            ((CallAnsweringFragment) fragment).onCallTerminateMessage(callId, false, message);
        }
    }

    private void close(String message) {
        // A null or empty message finishes silently, as the timeout and empty-arguments callbacks
        // do.
        if (!TextUtils.isEmpty(message)) {
            ToastUtils.show(message);
        }
        finish();
    }

    @Override
    public void onWaitingCallArgumentsEmpty() {
        close(null);
    }

    @Override
    public void onWaitingCallAnsweredBySomeone(IncomingCall incomingCall, String message) {
        close(message);
    }

    @Override
    public void onWaitingCallAnswerFail(IncomingCall incomingCall, String message) {
        close(message);
    }

    @Override
    public void onWaitingCallTimeOutUnanswered(IncomingCall incomingCall) {
        close(null);
    }

    @Override
    public void onWaitingCallDecline(IncomingCall incomingCall, String message) {
        close(message);
    }

    @Override
    public void onWaitingCallAnswerSuccess(IncomingCall incomingCall) {
        // replace removes the waiting fragment, so later close-call messages are routed to the
        // answering fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.callContainer, CallAnsweringFragment.newInstance(incomingCall)).commit();
    }

    @Override
    public void onAnsweringCallArgumentsEmpty() {
        close(null);
    }

    @Override
    public void onCallError(String callId, boolean isConnected, String startCallTime, String endCallTime,
                            String message, int callDuration, boolean isOpenGate) {
        close(message);
    }

    @Override
    public void onCallEnd(String callId, boolean isConnected, String startCallTime, String endCallTime,
                          String message, int callDuration, boolean isOpenGate) {
        close(message);
    }
}
