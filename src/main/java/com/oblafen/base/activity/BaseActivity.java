/*
 * Base for the app's screens, built on FileActivity. For its whole lifetime it keeps a
 * FinishReceiver registered. It also wires an optional toolbar, shows progress tip dialogs, and
 * checks or requests exemption from battery optimizations. The upgrade path runs from
 * showUpgradeDialog to a Downloader task that reports progress into the dialog and then to
 * installApk on completion; the back key pauses that task.
 */
package com.oblafen.base.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.oblafen.base.Downloader;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.ProgressTipDialog;
import com.oblafen.base.receivers.FinishReceiver;
import com.oblafen.base.system.SystemVer;
import com.oblafen.base.utils.FileUtils;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.view.ToolbarView;

import java.io.File;

/**
 * App页面的基类：标题栏、处理中提示对话框、升级包下载安装、电池优化设置，
 * 并在收到FinishReceiver广播时关闭自己（AppManager.finishOtherActivity）
 */
public class BaseActivity extends FileActivity {

    private FinishReceiver finishReceiver;
    private ToolbarView toolbarView;
    // 正在下载的升级包任务
    private BaseDownloadTask upgradeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishReceiver = new FinishReceiver(this);
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app reach it. onDestroy unregisters it before calling super.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter(FinishReceiver.ACTION_FINISH));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    /**
     * 接管标题栏：标题默认为页面标题（清单中的label），返回按钮等同返回键
     */
    public void setToolbarView(ToolbarView toolbarView) {
        this.toolbarView = toolbarView;
        // updateToolbarTitle uses the toolbarView stored here, so it may only be called after this
        // method.
        toolbarView.getTitleView().setText(getTitle());
        toolbarView.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void updateToolbarTitle(String title) {
        toolbarView.getTitleView().setText(title);
    }

    /**
     * 显示处理中提示对话框（点击外部不关闭）
     *
     * @param message             处理中的信息
     * @param backPressedListener 返回键监听，返回true时对话框不关闭
     */
    public ProgressTipDialog showLoadingProgressTipDialog(String message, DialogBackPressedListener backPressedListener) {
        return showLoadingProgressTipDialog(message, backPressedListener, null);
    }

    public ProgressTipDialog showLoadingProgressTipDialog(String message, DialogBackPressedListener backPressedListener,
                                                         DialogInterface.OnDismissListener onDismissListener) {
        ProgressTipDialog dialog = new ProgressTipDialog(this, message);
        // The dialog closes only by back key or by code. A backPressedListener returning true
        // keeps it open.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setDialogBackPressedListener(backPressedListener);
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
        return dialog;
    }

    /**
     * 下载升级包并显示进度，下载完成后打开系统安装界面。返回键取消下载
     *
     * @param apkUrl 升级包下载地址
     */
    public void showUpgradeDialog(String apkUrl) {
        final ProgressTipDialog dialog = showLoadingProgressTipDialog("正在下载新版本…", new DialogBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                // Returns false, so the dialog still closes. The task is paused, not removed, and
                // upgradeTask is still null if back is pressed before downloadUpgradeApk returns.
                if (upgradeTask != null) upgradeTask.pause();
                return false;
            }
        });
        try {
            upgradeTask = Downloader.downloadUpgradeApk(apkUrl, new FileDownloadSampleListener() {
                // Multiplying by 100L makes the product a long: 30,000,000 bytes × 100 would
                // exceed int's 2,147,483,647. Example: 512 of 2048 bytes shows 25%.
                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // 服务器未给出文件大小时totalBytes为-1
                    if (totalBytes > 0) dialog.updateMessage("正在下载新版本…" + soFarBytes * 100L / totalBytes + "%");
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    // Dismissed before the installer starts, so the dialog does not stay over this
                    // screen.
                    dialog.dismiss();
                    installApk(new File(task.getTargetFilePath()));
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    // The dialog switches to an error message instead of closing.
                    dialog.error("下载失败：" + e.getMessage());
                }
            });
            upgradeTask.start();
        } catch (Exception e) {
            dialog.error(e.getMessage());
        }
    }

    private void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtils.getUriFromFile(apkFile), "application/vnd.android.package-archive");
        // Lets the installer read the file through the URI that FileUtils supplies.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * 是否已忽略电池优化（Android 6.0以下没有电池优化）。可在子线程调用
     */
    public boolean isIgnoringBatteryOptimizations() {
        // Below Android 6.0 this returns true, so callers never request an exemption there.
        if (!SystemVer.isAndroidMOrAbove()) return true;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * 请求用户允许本应用忽略电池优化
     */
    public void ignoreBatteryOptimization() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package: scheme tells the system request screen which app is asking.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            // If no screen handles the intent, startActivity throws ActivityNotFoundException,
            // which ends here in a toast.
            ToastUtils.show("跳转电池优化设置失败");
        }
    }
}
