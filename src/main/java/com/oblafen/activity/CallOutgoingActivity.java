package com.oblafen.activity;

/**
 * 主动呼叫界面（本应用未发起呼叫，只有 CallPushActivity 按类名判断它是否在前台）
 */
public class CallOutgoingActivity extends CallBaseActivity {
}
