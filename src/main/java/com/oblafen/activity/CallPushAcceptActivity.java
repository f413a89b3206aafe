/*
 * Shows a pushed call with its community and device names and lets the user decline it or answer
 * with or without video. Both actions post a request through HttpManager and finish the screen
 * when it returns. A successful answer first fills the shared IntentParam with the returned record
 * number and connection data, stores it in GlobalState, starts SmallWinService and opens
 * CallingActivity. The accepted flag then decides in onDestroy whether GlobalState's phone status
 * is cleared.
 */
package com.oblafen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.oblafen.PhoneLogger;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.requestbean.ArgeeCallResp;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.subscriber.HttpObserver;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.constant.GlobalState;
import com.oblafen.services.SmallWinService;
import com.oblafen.websocket.bean.IntentParam;
import com.peergine.pglivemultidemoforas.R;

/**
 * 推送来电：显示呼叫的门口机，接听（视频/语音）或拒接；接听成功后进入通话界面
 */
public class CallPushAcceptActivity extends CallBaseActivity implements View.OnClickListener {
    private IntentParam intentParam;
    private boolean accepted;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // This is the same key that is put on the CallingActivity intent below. A missing bundle
        // or parcel ends the screen before the layout is set, so no view is looked up.
        intentParam = bundle == null ? null : bundle.getParcelable("key.KEY_INTENT_PARAM");
        if (intentParam == null) {
            ToastUtils.show("获取通话信息失败");
            finish();
            return;
        }
        setContentView(R.layout.lip_activity_call_push_accept);
        ((TextView) findViewById(R.id.tvCommunityName)).setText(intentParam.getCommunityname());
        ((TextView) findViewById(R.id.tvDeviceName)).setText(intentParam.getDevicename());
        findViewById(R.id.btnDecline).setOnClickListener(this);
        findViewById(R.id.btnSwitchAudio).setOnClickListener(this);
        findViewById(R.id.btnAccept).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDecline) {
            decline();
        } else {
            // Both remaining buttons answer the call; only btnAccept turns video on, while
            // btnSwitchAudio answers voice-only.
            accept(v.getId() == R.id.btnAccept);
        }
    }

    /**
     * 拒接：结果只记日志，请求结束后关闭页面
     */
    private void decline() {
        showProgressDialog();
        HttpManager.sendRejectCallReq(intentParam.getDeviceno(), intentParam.getCallid(), intentParam.getStatus())
                .compose(SchedulersProvider.<HttpResponse<String>>httpToMain())
                .subscribe(new HttpObserver<String>() {
                    @Override
                    public void onHttpFinished(HttpResponse<String> response) {
                        PhoneLogger.i("sendRejectCallReq:" + response);
                        cancelProgressDialog();
                        finish();
                    }
                });
    }

    /**
     * 接听：平台返回通话记录编号和音视频连接数据，存入通话参数后进入通话界面
     */
    private void accept(final boolean enableVideo) {
        showProgressDialog();
        HttpManager.sendAgreeCallReq(intentParam.getDeviceno(), intentParam.getCallid(), intentParam.getStatus())
                .compose(this.<HttpResponse<ArgeeCallResp>>bindToDestroy())
                .compose(SchedulersProvider.<HttpResponse<ArgeeCallResp>>httpToMain())
                .subscribe(new HttpObserver<ArgeeCallResp>() {
                    @Override
                    public void onHttpFinished(HttpResponse<ArgeeCallResp> response) {
                        PhoneLogger.i("sendAgreeCallReq:" + response);
                        cancelProgressDialog();
                        ArgeeCallResp resp = response.getData();
                        // A failed response or one without data shows the platform's message and
                        // finishes. accepted stays false, so onDestroy clears the phone status.
                        if (!response.isSucceed() || resp == null) {
                            ToastUtils.show(response.getMessage());
                            finish();
                            return;
                        }
                        // The agree response completes the parameters before they are stored, so
                        // GlobalState and the CallingActivity extra carry the record number, url,
                        // account and password.
                        intentParam.setNo(resp.getNo());
                        intentParam.setUrl(resp.getUrl());
                        intentParam.setAccount(resp.getAccount());
                        intentParam.setPwd(resp.getPwd());
                        GlobalState.setIntentParam(intentParam);
                        // 通话界面退到后台时显示返回通话的悬浮窗
                        SmallWinService.startCallServices(CallPushAcceptActivity.this);
                        // Set before finish, because finishing leads to onDestroy, which would
                        // otherwise clear the phone status just set up for the call.
                        accepted = true;
                        Intent intent = new Intent(CallPushAcceptActivity.this, CallingActivity.class);
                        intent.putExtra("key.KEY_INTENT_PARAM", intentParam);
                        intent.putExtra("key.CALL_VIDEO_ENABLED", enableVideo);
                        startActivity(intent);
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog left open when the screen closes while a request is still running.
        cancelProgressDialog();
        // Every exit except a successful answer resets the phone status: decline, failed answer,
        // missing parameters or leaving the screen.
        if (!accepted) {
            GlobalState.cleanPhoneStatus();
        }
    }
}
