/*
 * Starts the QbSdk X5 web engine and tracks how far its setup has got in one static state field.
 * Each SDK callback overwrites that field and posts a QbsdkInitMessage with the same stage on the
 * default EventBus. Callers can therefore either poll getInitState or subscribe to the events.
 * initializate applies the download and loader settings before it registers the listener and
 * starts the environment.
 */
package com.oblafen.base.qbsdk;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.utils.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class QbSdkManager {
    private static final String TAG = "QbSdkManager";

    /**
     * Holds whichever stage a callback set last, and is null until initializate runs.
     */
    private static QbsdkInitState initState;

    public static QbsdkInitState getInitState() {
        // A null field reads as INITIALIZING, so callers never receive null.
        return initState == null ? QbsdkInitState.INITIALIZING : initState;
    }

    public static void initializate() {
        // Reset on every call, so a repeated call reports INITIALIZING until the next callback
        // fires.
        initState = QbsdkInitState.INITIALIZING;

        // Lets the SDK fetch its kernel over networks other than Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true);

        // 在调用TBS初始化、创建WebView之前进行如下配置
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        map.put("use_private_classloader", true);
        QbSdk.initTbsSettings(map);

        /* SDK内核下载回调 */
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
                initState = QbsdkInitState.DOWNLOADED;
                QbsdkInitMessage message = new QbsdkInitMessage(QbsdkInitState.DOWNLOADED);
                EventBus.getDefault().post(message);
                LogHelper.w(LogType.QbSdk, TAG, "onDownloadFinish(" + i + ")");
            }

            @Override
            public void onInstallFinish(int i) {
                initState = QbsdkInitState.INSTALLED;
                QbsdkInitMessage message = new QbsdkInitMessage(QbsdkInitState.INSTALLED);
                EventBus.getDefault().post(message);
                LogHelper.w(LogType.QbSdk, TAG, "onInstallFinish(" + i + ")");
            }

            @Override
            public void onDownloadProgress(int i) {
                // Fires on every progress tick and forwards the callback's integer as the
                // message's second argument; the other callbacks post only the stage.
                initState = QbsdkInitState.DOWNLOADING;
                QbsdkInitMessage message = new QbsdkInitMessage(QbsdkInitState.DOWNLOADING, i);
                EventBus.getDefault().post(message);
                LogHelper.w(LogType.QbSdk, TAG, "onDownloadProgress(" + i + ")");
            }
        });

        /* 初始化X5环境，各阶段结果通过EventBus发出 */
        QbSdk.initX5Environment(Utils.getApplicationContext(), new QbSdk.PreInitCallback() {

            @Override
            public void onCoreInitFinished() {
                initState = QbsdkInitState.CORE_FINISHED;
                QbsdkInitMessage message = new QbsdkInitMessage(QbsdkInitState.CORE_FINISHED);
                EventBus.getDefault().post(message);
                LogHelper.w(LogType.QbSdk, TAG, "onCoreInitFinished()");
            }

            /**
             * 预初始化结束
             *
             * @param isX5 是否使用X5内核
             */
            @Override
            public void onViewInitFinished(boolean isX5) {
                // isX5 reaches only the log; the posted message is VIEW_FINISHED whichever engine
                // ended up in use.
                initState = QbsdkInitState.VIEW_FINISHED;
                QbsdkInitMessage message = new QbsdkInitMessage(QbsdkInitState.VIEW_FINISHED);
                EventBus.getDefault().post(message);
                LogHelper.w(LogType.QbSdk, TAG, "onViewInitFinished(" + isX5 + ")");
            }
        });
    }
}
