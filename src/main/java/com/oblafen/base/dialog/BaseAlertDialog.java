/*
 * Base for the custom dialogs. The constructor drops the title bar and makes the window background
 * transparent, so each content layout draws its own background. setWindowLayoutRatio sizes the
 * window as a share of the screen, and onBackPressed lets an optional listener handle the back key
 * before the default cancel runs.
 */
package com.oblafen.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

/**
 * 自定义对话框的基类：无标题栏、透明窗口背景（背景由各自的布局提供），可按屏幕比例设置大小，
 * 返回键可交给DialogBackPressedListener处理
 */
public abstract class BaseAlertDialog extends Dialog {

    protected Context context;
    private DialogBackPressedListener dialogBackPressedListener;

    public BaseAlertDialog(Context context) {
        super(context);
        this.context = context;
        // Title removal must be requested before any content view is set, so it belongs here,
        // ahead of the subclasses' setContentView calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 按屏幕宽高的比例设置窗口大小
     *
     * @param widthRatio  宽度占屏幕宽度的比例，0表示按内容自适应
     * @param heightRatio 高度占屏幕高度的比例，0表示按内容自适应
     */
    public void setWindowLayoutRatio(float widthRatio, float heightRatio) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a screen 1080 pixels wide at ratio 0.82 gives (int) 885.6 = 885 pixels. A ratio
        // of 0 or below means WRAP_CONTENT.
        int width = widthRatio > 0 ? (int) (metrics.widthPixels * widthRatio) : WindowManager.LayoutParams.WRAP_CONTENT;
        int height = heightRatio > 0 ? (int) (metrics.heightPixels * heightRatio) : WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setLayout(width, height);
    }

    /**
     * @param listener 返回true时消费返回键，对话框保持显示；返回false或未设置时按默认方式取消
     */
    public void setDialogBackPressedListener(DialogBackPressedListener listener) {
        this.dialogBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (dialogBackPressedListener != null && dialogBackPressedListener.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
