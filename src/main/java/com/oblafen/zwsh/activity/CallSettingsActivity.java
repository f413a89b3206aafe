/*
 * Settings screen for incoming calls. It loads the notification channel state and three stored
 * call preferences into the views, and writes each switch change straight back to
 * PhonePreferencesHelper. initView binds the views and wires the navigation rows to the
 * call-record, push-info and version screens. initData must run after it, because it fills and
 * listens on those same views. The call-preferences and debug sections are visible only in a debug
 * build, or after a quick click on the toolbar title reveals them.
 */
package com.oblafen.zwsh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.oblafen.base.AppManager;
import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.listener.QuickClickListener;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.preferences.PhonePreferencesHelper;
import com.oblafen.base.type.VersionType;
import com.oblafen.base.view.ToolbarView;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.activity.pushtest.PushInfoActivity;

/**
 * The activity is itself the checked-change listener for all three switches and tells them apart
 * by view id.
 */
public class CallSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "CallSettingsActivity";
    private TextView titleView;
    private ViewGroup layoutNotify, layoutIncomingNotify;
    private TextView tvIncomingChannelName;
    private Switch switchIncomingSound, switchIncomingVibrate;
    private ViewGroup layoutCallPreferences;
    private Switch switchAutoAnswer;
    private ViewGroup layoutDebugInfo;
    private ViewGroup layoutCallRecord;
    private ViewGroup layoutPush;
    private ViewGroup layoutVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_settings);
        ToolbarView toolbarView = findViewById(R.id.toolbarView);
        setToolbarView(toolbarView);
        // The title view is kept because initData attaches the reveal-hidden-sections click to it.
        titleView = toolbarView.getTitleView();
        initView();
        initData();
    }

    private void initView() {
        layoutNotify = findViewById(R.id.layoutNotify);
        layoutIncomingNotify = findViewById(R.id.layoutIncomingNotify);
        // Tapping the row hands off to MyNotifyManager to open the screen for the incoming-call
        // notification channel.
        layoutIncomingNotify.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                MyNotifyManager.startIncomingCallChannelActivity(CallSettingsActivity.this);
            }
        });
        tvIncomingChannelName = findViewById(R.id.tvIncomingChannelName);
        switchIncomingSound = findViewById(R.id.switchIncomingSound);
        switchIncomingVibrate = findViewById(R.id.switchIncomingVibrate);

        layoutCallPreferences = findViewById(R.id.layoutCallPreferences);

        switchAutoAnswer = findViewById(R.id.switchAutoAnswer);
        layoutDebugInfo = findViewById(R.id.layoutDebugInfo);
        layoutCallRecord = findViewById(R.id.layoutCallRecord);
        // The call-record, push and version rows each just start their own activity with an
        // explicit intent.
        layoutCallRecord.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                Intent intent = new Intent(CallSettingsActivity.this, CallRecordActivity.class);
                startActivity(intent);
            }
        });
        layoutPush = findViewById(R.id.layoutPush);
        layoutPush.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                Intent intent = new Intent(CallSettingsActivity.this, PushInfoActivity.class);
                startActivity(intent);
            }
        });
        layoutVersion = findViewById(R.id.layoutVersion);
        layoutVersion.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                Intent intent = new Intent(CallSettingsActivity.this, VersionInfoActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initData() {
        // A quick click on the title shows both hidden sections together. Once layoutDebugInfo is
        // visible, further clicks do nothing, and nothing on this screen hides the sections again.
        titleView.setOnClickListener(new QuickClickListener() {
            @Override
            public void onQuickClick(View v) {
                if (layoutDebugInfo.getVisibility() != View.VISIBLE) {
                    layoutCallPreferences.setVisibility(View.VISIBLE);
                    layoutDebugInfo.setVisibility(View.VISIBLE);
                }
            }
        });
        // The whole notification section is removed from the layout (GONE, not INVISIBLE) when the
        // incoming-call channel does not exist.
        boolean notifyExists = MyNotifyManager.checkIncomingCallNotificationsChannelExists();
        layoutNotify.setVisibility(notifyExists ? View.VISIBLE : View.GONE);
        String channelName = MyNotifyManager.getIncomingCallNotificationsChannelName();
        // TextUtils.isEmpty is true for both null and "", so either case falls back to the
        // constant default channel name.
        if (!TextUtils.isEmpty(channelName)) {
            tvIncomingChannelName.setText(channelName);
        } else {
            tvIncomingChannelName.setText(MyNotifyManager.CHANNEL_NAME_INCOMING_CALL);
        }
        // Each switch is set to its stored value before its listener is attached. This way,
        // loading the value does not fire onCheckedChanged and write the same value back.
        switchIncomingSound.setChecked(PhonePreferencesHelper.isIncomingCallShouldSound());
        switchIncomingSound.setOnCheckedChangeListener(this);
        switchIncomingVibrate.setChecked(PhonePreferencesHelper.isIncomingCallShouldVibrate());
        switchIncomingVibrate.setOnCheckedChangeListener(this);
        switchAutoAnswer.setChecked(PhonePreferencesHelper.isIncomingCallAutoAnswer());
        switchAutoAnswer.setOnCheckedChangeListener(this);
        // In non-debug builds both sections start hidden, which overrides whatever visibility the
        // layout declares.
        boolean debug = AppManager.getVersionType() == VersionType.Debug;
        layoutCallPreferences.setVisibility(debug ? View.VISIBLE : View.GONE);
        layoutDebugInfo.setVisibility(debug ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle is saved immediately, with no save button. Ids other than the three switches
        // fall through and are ignored.
        switch (buttonView.getId()) {
            case R.id.switchIncomingSound:
                PhonePreferencesHelper.setIncomingCallShouldSound(isChecked);
                break;
            case R.id.switchIncomingVibrate:
                PhonePreferencesHelper.setIncomingCallShouldVibrate(isChecked);
                break;
            case R.id.switchAutoAnswer:
                PhonePreferencesHelper.setIncomingCallAutoAnswer(isChecked);
                break;
        }
    }
}
