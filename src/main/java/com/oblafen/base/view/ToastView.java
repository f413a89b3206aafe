/*
 * A rounded, pill-shaped text view used as an in-layout toast, hidden until show is called. show
 * sets the text, makes the view visible and replaces any pending hide timer with a new RxJava
 * timer that hides the view on the main thread. The default delay is 2000 ms. Each layout pass
 * rebuilds the background so its corner radius tracks the current line height and padding. The
 * owner calls destroy on teardown so that a pending timer cannot fire afterwards.
 */
package com.oblafen.base.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.oblafen.base.R;
import com.oblafen.base.utils.Utils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class ToastView extends AppCompatTextView {

    /**
     * Handle for the pending auto-hide timer, or null before the first show. Each show replaces
     * it, and destroy disposes it.
     */
    private Disposable delayGoneDisposable;

    public ToastView(Context context) {
        super(context);
        init();
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Starts hidden and has fixed styling. setTextSize(14) uses the default SP unit of TextView,
     * and the minimum and maximum widths come from dimension resources.
     */
    private void init() {
        setVisibility(View.GONE);
        setMinWidth(Utils.getDimensionPixelSize(R.dimen.dp_100));
        setMaxWidth(Utils.getDimensionPixelSize(R.dimen.dp_240));
        setPadding(
                Utils.getDimensionPixelSize(R.dimen.dp_20),
                Utils.getDimensionPixelSize(R.dimen.dp_12),
                Utils.getDimensionPixelSize(R.dimen.dp_20),
                Utils.getDimensionPixelSize(R.dimen.dp_12));
        setGravity(Gravity.CENTER);
        setTextColor(Color.parseColor("#181818"));
        setTextSize(14);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //装载或大小改变时设置背景
        setBackground();
    }

    /**
     * Overload with no arguments, separate from View.setBackground(Drawable). It builds a new
     * GradientDrawable and passes it to the super method.
     */
    public void setBackground() {
        int lineHeight = getLineHeight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        // Height of one text line plus the vertical padding, so a single-line toast becomes a full
        // pill. Multi-line text gets a radius smaller than half its real height.
        int height = lineHeight + paddingTop + paddingBottom;
        GradientDrawable drawable = new GradientDrawable();
        // Integer division. For example, a line height of 50 with paddings of 36 and 36 gives 122,
        // which yields a radius of 61, and an odd height of 121 yields 60.
        drawable.setCornerRadius(height / 2);
        drawable.setColor(Color.parseColor("#E5E5E5"));
        super.setBackground(drawable);
    }

    public void show(CharSequence text) {
        show(text, 2000L);
    }

    /**
     * A null text is shown as an empty string. The delay is in milliseconds.
     */
    public void show(CharSequence text, long delay) {
        setText(text == null ? "" : text);
        setVisibility(View.VISIBLE);
        // Disposing before starting the new timer restarts the hide window. For example, show at 0
        // ms and again at 1500 ms hides the view at 3500 ms, not at 2000 ms.
        disposeDelayGoneTimer();
        delayGoneDisposable = delayGone(delay);
    }

    private Disposable delayGone(long delay) {
        // Single.timer emits on RxJava's computation scheduler, so observeOn moves the
        // setVisibility call onto the main thread, where view changes must happen.
        return Single.timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        //延时时间到
                        setVisibility(View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    // The error is dropped so it does not reach RxJava's global error handler, and
                    // the view then stays visible.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    private void disposeDelayGoneTimer() {
        // The isDisposed check keeps a repeat call, or a call after the timer has finished, from
        // disposing twice.
        if (delayGoneDisposable != null && !delayGoneDisposable.isDisposed()) {
            delayGoneDisposable.dispose();
        }
    }

    public void destroy() {
        disposeDelayGoneTimer();
    }
}
