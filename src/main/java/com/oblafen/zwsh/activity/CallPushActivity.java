/*
 * Receives an incoming-call push, given either as URI query parameters or as intent extras, and
 * forwards it to the call-answer screen. It refuses calls that have neither a call id nor a user
 * number, or whose push time is a minute or more away from the device clock. Otherwise it packs
 * the details into an IntentParam. If no answer, outgoing or in-call screen is in front, it stores
 * that parameter in GlobalState and opens the answer screen, either directly or, when this
 * activity is the task root, through the package launch intent. It finishes itself on every path.
 */
package com.oblafen.zwsh.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.oblafen.PhoneLogger;
import com.oblafen.activity.CallOutgoingActivity;
import com.oblafen.activity.CallPushAcceptActivity;
import com.oblafen.activity.CallingActivity;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.constant.GlobalState;
import com.oblafen.util.AppOperation;
import com.oblafen.websocket.bean.IntentParam;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallPushActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        Intent intent = getIntent();
        if (intent == null) {
            ToastUtils.show("呼叫参数为空");
            finishAndRemoveTask();
            return;
        }

        String callid, usersno, name, deviceno, time, communityname;
        // A data URI takes priority: when one is present, extras are ignored entirely, and any
        // query parameter missing from the URI stays null.
        Uri data = intent.getData();
        if (data != null) {
            callid = data.getQueryParameter("callid");
            usersno = data.getQueryParameter("usersno");
            name = data.getQueryParameter("name");
            deviceno = data.getQueryParameter("deviceno");
            time = data.getQueryParameter("time");
            communityname = data.getQueryParameter("communityname");
        } else {
            callid = intent.getStringExtra("callid");
            usersno = intent.getStringExtra("usersno");
            name = intent.getStringExtra("name");
            deviceno = intent.getStringExtra("deviceno");
            time = intent.getStringExtra("time");
            communityname = intent.getStringExtra("communityname");
        }

        PhoneLogger.i("callid," + callid + ",userno：" + usersno + ",name:" + name + ",deviceno:" + deviceno + ",communityname:" + communityname + ",time:" + time);

        // Either callid or usersno is enough; only when both are empty does the task close.
        if (TextUtils.isEmpty(callid) && TextUtils.isEmpty(usersno)) {
            ToastUtils.show("呼叫参数为空");
            finishAndRemoveTask();
            return;
        }

        try {
            // The time uses the same 17-digit pattern as the HTTP timestamp; a push stamped 59,999
            // ms away passes and one 60,000 ms away is refused, with future times judged the same
            // way through abs.
            if (!TextUtils.isEmpty(time)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                Date pushTime = formatter.parse(time);

                if (Math.abs(pushTime.getTime() - System.currentTimeMillis()) >= 60 * 1000) {
                    ToastUtils.show("接听电话超时");
                    finishAndRemoveTask();
                    return;
                }
            }

        } catch (Exception e) {
            // A time that fails to parse is only logged, so the call continues as if no time had
            // been given.
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        IntentParam intentParam = new IntentParam();
        intentParam.setCallid(callid);
        intentParam.setStatus("0");
        intentParam.setDevicename(name);
        intentParam.setCommunityname(communityname);
        intentParam.setDeviceno(deviceno);
        intentParam.setUsersno(usersno);
        // The same IntentParam travels in this bundle and, further down, in GlobalState.
        bundle.putParcelable("key.KEY_INTENT_PARAM", intentParam);

        // Prevents a second call screen: when any of the three call screens is already in front,
        // this push is dropped.
        if (!AppOperation.isForeground(getApplicationContext(), CallPushAcceptActivity.class.getName()) &&
                !AppOperation.isForeground(getApplicationContext(), CallOutgoingActivity.class.getName()) &&
                !AppOperation.isForeground(getApplicationContext(), CallingActivity.class.getName())) {
            GlobalState.setIntentParam(intentParam);
            GlobalState.enablePhoneStatus();
            // When other activities lie below in the task, the answer screen starts directly; as
            // task root, the app starts through its launch intent, with targetClassName naming the
            // answer screen.
            if (!isTaskRoot()) {

                Intent acceptIntent = new Intent(this, CallPushAcceptActivity.class);
                acceptIntent.putExtras(bundle);
                startActivity(acceptIntent);
                finish();
            } else {
                PackageManager pm = getPackageManager();
                String pkgName = getPackageName();
                Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);
                // With no launch intent for the package there is nothing to open, so the task is
                // closed.
                if (launchIntent == null){
                    finishAndRemoveTask();
                    return;
                }

                PhoneLogger.i("CallPushActivity, 111111");
                bundle.putString("targetClassName", CallPushAcceptActivity.class.getName());
                launchIntent.putExtras(bundle);
                startActivity(launchIntent);
                finish();
            }
        } else {
            PhoneLogger.i("已经存在呼叫界面");
            finish();
        }
    }

    @Override
    public final void finishAndRemoveTask() {
        // Removes the whole task only on API 21 or later and only when this activity is the root;
        // otherwise it just finishes and leaves the activities beneath in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isTaskRoot()) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }
}
