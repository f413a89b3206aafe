/*
 * Shows an in-call floating overlay. On creation the service inflates floating_layout, adds it to
 * the WindowManager and at once shrinks it to one pixel, so it stays attached but invisible.
 * Callers reach the running service through getInstance or the bound FloatBinder, then call
 * showWindow or hiddenWindow and push the elapsed call time with setCallTimes. Dragging the
 * overlay moves it by the finger's screen delta, and tapping the return button calls the
 * registered CallProcessListener. startCallServices starts the service only when the background
 * popup permission holds and it is not already running.
 */
package com.oblafen.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peergine.pglivemultidemoforas.R;
import com.oblafen.PhoneLogger;
import com.oblafen.base.system.PermissionsUtils;
import com.oblafen.base.utils.Utils;

import java.util.List;

public class SmallWinService extends Service {

    /**
     * Returned from onBind to clients that bind. It exposes the service instance and offers a
     * second way to set the listener.
     */
    private FloatBinder myBinder = new FloatBinder();
    /**
     * Set at the end of onCreate, so it stays null until the overlay and its views are ready.
     */
    private static SmallWinService sInstance ;

    public static SmallWinService getInstance(){
        return sInstance;
    }

    public class FloatBinder extends Binder {
        public SmallWinService getServices() {
            return SmallWinService.this;
        }
        public void setChangeListener(CallProcessListener listener){
            mListener = listener;
        }
    }

    // 监听
    private CallProcessListener mListener;
    /**
     * Callback for the return-to-call button. It can be set through FloatBinder or
     * setChangeListener, and whichever call comes last wins.
     */
    public interface CallProcessListener{
        void onResumeStartState();
    }

    public void setChangeListener(CallProcessListener listener){
        mListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PhoneLogger.i("SmallWinService onCreate");
        // initWindow must run first, because initFloating looks views up in mlayout and
        // hiddenWindow needs wmParams and the timer text view.
        initWindow();
        initFloating();
        hiddenWindow();
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay that onCreate added; getInstance returns null from here on.
        sInstance = null;
        if (mlayout!=null){
            mWindowManager.removeView(mlayout);
        }
    }


    View mlayout;
    WindowManager.LayoutParams wmParams;
    WindowManager mWindowManager;
    LayoutInflater inflater;
    /**
     * Builds centred overlay parameters and adds the inflated layout as a window. On current
     * Android, adding an overlay window fails without the draw-over-other-apps permission.
     */
    private void initWindow() {
        mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        wmParams = createLayoutParams();
        wmParams.gravity = Gravity.CENTER;

        inflater = LayoutInflater.from(getApplication());
        //获取浮动窗口视图所在布局
        mlayout = inflater.inflate(R.layout.floating_layout, null);
        //添加mFloatLayout
        mWindowManager.addView(mlayout, wmParams);

    }

    /**
     * Also stores the new parameters in the wmParams field. The type and flags set first are
     * overwritten below, so the final values are the combined flags and the version-dependent
     * type. The flags keep the overlay from taking focus and let touches outside it reach the
     * windows behind.
     */
    public WindowManager.LayoutParams createLayoutParams() {
        wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // 设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.TRANSLUCENT;
        // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 设置悬浮窗的窗口标志
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // 设置悬浮窗的长得宽
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // From Android O, apps must use TYPE_APPLICATION_OVERLAY, because the older phone and
        // alert types are refused for them there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type=WindowManager.LayoutParams.TYPE_PHONE;
        }
        return wmParams;
    }


    private LinearLayout llFloat;
    private ImageView ivReturnCall; //  返回通话按钮
    private TextView tvCallingAcceptTime;
    private void initFloating() {
        llFloat = mlayout.findViewById(R.id.layoutWinParent);
        ivReturnCall = mlayout.findViewById(R.id.ivReturnCall);
        ivReturnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until a listener is registered, a tap on the return button does nothing.
                if (mListener!=null){
                    mListener.onResumeStartState();
                }
            }
        });
        tvCallingAcceptTime = mlayout.findViewById(R.id.tvCallingAcceptTime);
        // Dragging is handled on the parent layout, not on the button.
        llFloat.setOnTouchListener(new FloatingListener());
    }

    /**
     * 是否移动
     */
    private boolean isMove;

    /**
     * 滑动监听
     */
    private class FloatingListener implements View.OnTouchListener {
        /**
         * 开始触摸屏幕的位置（控件内坐标）
         */
        private int mActionDownX;
        private int mActionDownY;

        /**
         * 停止触摸屏幕的位置
         */
        private int mActionUpX;
        private int mActionUpY;
        /**
         * 移动的位置
         */
        private int mMovedX;
        private int mMovedY;
        /**
         * 上一次触摸点的屏幕坐标
         */
        private int mLastRawX;
        private int mLastRawY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {

                //当手指移动的时候
                case MotionEvent.ACTION_MOVE:
                    //将屏幕滑动位置坐标赋值为手指移动位置坐标
                    mMovedX = (int) event.getRawX();
                    mMovedY = (int) event.getRawY();
                    //更改浮动窗口的位置，大小
                    wmParams.x += (mMovedX - mLastRawX);
                    wmParams.y += (mMovedY - mLastRawY);
                    // 更新悬浮球控件位置
                    mWindowManager.updateViewLayout(mlayout, wmParams);
                    //并且更改初始位置坐标到事件发生位置
                    mLastRawX = mMovedX;
                    mLastRawY = mMovedY;
                    break;

                //当手指抬起的时候
                case MotionEvent.ACTION_UP:
                    mActionUpX = (int) event.getX();
                    mActionUpY = (int) event.getY();
                    //判断是否移动
                    if (Math.abs(mActionDownX - mActionUpX) < 1 && Math.abs(mActionDownY - mActionUpY) < 1) {
                        isMove = false;
                    } else {
                        isMove = true;
                    }
                    break;

                //按下
                case MotionEvent.ACTION_DOWN:
                    //改为false为了下一次事件的判断
                    isMove = false;
                    // Resets the last raw point so that the first move of a new gesture measures
                    // from the touch-down point, not from where the previous gesture ended.
                    mLastRawX = (int) event.getRawX();
                    mLastRawY = (int) event.getRawY();

                    mActionDownX = (int) event.getX();
                    mActionDownY = (int) event.getY();
                    break;
                default:
                    break;
            }
            // Returns false so the event also goes on to the view's own touch handling.
            return false;
        }
    }

    /**
     * A one-pixel size hides the overlay while keeping it attached, so showing it again needs only
     * a layout update, not another addView.
     */
    private int hideWidth = 1;
    private int hideHeight = 1;

    public void hiddenWindow() {
        wmParams.gravity = Gravity.CENTER;
        wmParams.width = hideWidth;
        wmParams.height = hideHeight;
        mWindowManager.updateViewLayout(mlayout, wmParams);
        // Hiding also resets the shown time for the next call.
        tvCallingAcceptTime.setText("00:00");
    }

    public boolean isHide(){
        // The window counts as hidden if either dimension is one pixel. showWindow sets both back
        // to WRAP_CONTENT, which makes this false.
        return (wmParams.width == hideWidth) || (wmParams.height == hideHeight);
    }

    /**
     * Minutes are not wrapped into hours, so a count of 3725 shows as 62:05.
     */
    public void setCallTimes(long listenCount){
        // Shows the count as minutes and seconds: 7 gives 00:07 and 75 gives 01:15.
        tvCallingAcceptTime.setText( String.format("%02d:%02d",listenCount / 60,listenCount % 60) );
    }

    public void setCallTimes(String times){
        tvCallingAcceptTime.setText( times );
    }

    public void showWindow(){
        wmParams.gravity = Gravity.CENTER;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The centre gravity set above is replaced by LEFT, and x and y return to 0, so each show
        // discards any drag offset.
        wmParams.gravity = Gravity.LEFT;
        wmParams.x = 0;
        wmParams.y = 0;
        mWindowManager.updateViewLayout(mlayout, wmParams);
    }



    public static void startCallServices(Context context ){
        try {
            // The permission is checked on the application context, while the given context only
            // builds and sends the start intent.
            if ( PermissionsUtils.canBackgroundPopup(Utils.getApplicationContext())) {
                // 悬浮服务
                boolean running = isRunning(SmallWinService.class.getName());
                PhoneLogger.i("SmallWinService:" + running);
                if (running) {
                    // 已在运行则不再重复启动
                    return;
                }
                Intent it = new Intent(context, SmallWinService.class);
                context.startService(it);
            }else {
                PhoneLogger.i("SmallWinService no permission");
            }
        }catch (Exception e){
            // Any exception from the check or the start is printed and swallowed, so callers get
            // no failure signal.
            e.printStackTrace();
        }


    }

    /**
     * 判断服务是否开启
     */
    public static boolean isRunning(String className) {
        //管理服务
        ActivityManager activityManager = (ActivityManager) Utils.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        //获取所有服务
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(40);
        // Only the first 40 running services returned are examined. From Android O,
        // getRunningServices reports just the calling app's own services, and those include this
        // service when it runs.
        for (int i = 0; i < runningServices.size(); i++) {
            //判断服务是否存在
            if (runningServices.get(i).service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

}
