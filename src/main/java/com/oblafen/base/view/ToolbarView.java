/*
 * Inflates the toolbar layout into this FrameLayout, attaching it so the layout's views become
 * children, and keeps the back image and title text found in it. Callers use the two getters to
 * set the icon, click handling and text.
 */
package com.oblafen.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblafen.base.R;

/**
 * 页面顶部标题栏：左侧返回按钮，中间标题。由BaseActivity.setToolbarView接管
 */
public class ToolbarView extends FrameLayout {
    private final ImageView backView;
    private final TextView titleView;

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_toolbar, this, true);
        backView = findViewById(R.id.ivToolbarBack);
        titleView = findViewById(R.id.tvToolbarTitle);
    }

    public ImageView getBackView() {
        return backView;
    }

    public TextView getTitleView() {
        return titleView;
    }
}
