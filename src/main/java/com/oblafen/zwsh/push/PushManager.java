/*
 * Registers the device with TPNS and records each outcome in AppManager. register first picks the
 * phone's vendor channel and turns on TPNS's vendor push only when one matched. In the success
 * callback it reads the vendor token, stores both tokens, and then uploads them. The upload reply
 * is stored in turn through HttpObserver's onHttpFinished. A failed registration stores only the
 * error code and message, and nothing is uploaded. unregister only asks TPNS to stop and leaves
 * the stored token info as it is.
 */
package com.oblafen.zwsh.push;

import android.content.Context;
import android.os.Build;

import com.oblafen.base.AppManager;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.subscriber.HttpObserver;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.DeviceHelper;
import com.oblafen.base.utils.Utils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

/**
 * 推送注册：向TPNS注册（华为、小米、OPPO、vivo手机同时开启本品牌的厂商通道），记下注册结果，
 * 再把TPNS token和厂商token上传平台并记下上传结果。
 */
public class PushManager {
    private static final String TAG = PushManager.class.getSimpleName();

    public static void register(Context context) {
        // The anonymous callback captures this application context rather than the caller's, so it
        // does not hold on to an activity that may be gone by the time TPNS answers.
        Context appContext = context.getApplicationContext();
        String brandType = getBrandType();
        // Vendor push is enabled only for the four brands. For any other phone getBrandType
        // returns "", isEmpty() is true, and TPNS uses its own channel alone.
        XGPushConfig.enableOtherPush(appContext, !brandType.isEmpty());
        XGPushManager.registerPush(appContext, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                String tpnsToken = (String) data;
                String brandToken = XGPushConfig.getOtherPushToken(appContext);
                LogHelper.i(LogType.Other, TAG, "推送注册成功 tpns:" + tpnsToken + " " + brandType + ":" + brandToken);
                // Tokens are stored before the upload starts, so the registration result is kept
                // even if the upload later fails.
                AppManager.resetPushTokenInfoByPushRegisterSuccess(brandType, brandToken, tpnsToken);
                uploadPushToken(brandType, brandToken, tpnsToken);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                LogHelper.e(LogType.Other, TAG, "推送注册失败 " + errCode + ":" + msg);
                // The numeric error code is stored as text next to TPNS's message.
                AppManager.resetPushTokenInfoByPushRegisterFailed(String.valueOf(errCode), msg);
            }
        });
    }

    public static void unregister() {
        XGPushManager.unregisterPush(Utils.getApplicationContext());
    }

    /**
     * 厂商通道，判断顺序与 DeviceHelper.getBrandNumber 相同；其它手机只用TPNS自己的通道，返回""
     */
    private static String getBrandType() {
        // The first check that matches wins. A phone that passes isEmui is reported as HUAWEI even
        // if a later check would also pass.
        if (DeviceHelper.isEmui()) {
            return PushBrand.HUAWEI.name;
        } else if (DeviceHelper.isMIUI()) {
            return PushBrand.XIAOMI.name;
        } else if (DeviceHelper.isOppo()) {
            return PushBrand.OPPO.name;
        } else if (DeviceHelper.isVivo()) {
            return PushBrand.VIVO.name;
        }
        return "";
    }

    /**
     * 设备的推送token即TPNS token
     */
    private static void uploadPushToken(String brandType, String brandToken, String tpnsToken) {
        UserInfo userInfo = AppManager.getUserInfo();
        // User token, id and phone are read when the success callback runs, not when register was
        // called. tpnsToken appears twice because it is sent both as the device's push token and
        // as the TPNS token.
        HttpManager.sendPushTokenToServer(userInfo.getToken(), userInfo.getUserId(), userInfo.getPhone(), Build.BRAND,
                tpnsToken, brandType, brandToken, tpnsToken)
                .subscribeOn(SchedulersProvider.subscribeOnHttp())
                .subscribe(new HttpObserver<String>() {
                    @Override
                    public void onHttpFinished(HttpResponse<String> response) {
                        LogHelper.i(LogType.Other, TAG, "推送token上传：" + response.getDetailMessage());
                        // Stores the success flag together with the exact tokens that were sent,
                        // plus the reply's message. A later registration overwrites these values.
                        AppManager.resetPushTokenInfoByUploadResult(response.isSucceed(), brandToken, tpnsToken,
                                response.getDetailMessage());
                    }
                });
    }
}
