/*
 * Main screen after login. It switches between a home tab and a "mine" tab by hiding and showing
 * fragments, and it reuses fragments that the FragmentManager restores. On creation it closes
 * other activities, sets the crash-report user, starts the socket, push and alarm services, and
 * forwards any "targetClassName" extra as a new activity launch. It then shows at most one startup
 * dialog. That is either a one-time prompt to open the call-permission settings or, when launched
 * from SplashActivity, a version upgrade offer. The upgrade offer can be silenced for one APK URL.
 * Back presses send the task to the background.
 */
package com.oblafen.zwsh.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.bugly.crashreport.CrashReport;
import com.oblafen.base.AppManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.dialog.ConfirmCheckboxDialog;
import com.oblafen.base.dialog.ConfirmDialog;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.DialogCheckboxNegativeListener;
import com.oblafen.base.dialog.DialogCheckboxPositiveListener;
import com.oblafen.base.dialog.DialogNegativeListener;
import com.oblafen.base.dialog.DialogPositiveListener;
import com.oblafen.base.fragment.BaseFragment;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.responsedata.GetVersionResp;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.preferences.AppPreferencesHelper;
import com.oblafen.base.preferences.PhonePreferencesHelper;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.system.SystemVer;
import com.oblafen.base.type.VersionType;
import com.oblafen.base.utils.DeviceHelper;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.utils.Utils;
import com.oblafen.base.utils.VersionUtil;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.callpermission.CallPermissionHuaweiActivity;
import com.oblafen.zwsh.callpermission.CallPermissionMeizuActivity;
import com.oblafen.zwsh.callpermission.CallPermissionOppoActivity;
import com.oblafen.zwsh.callpermission.CallPermissionOtherActivity;
import com.oblafen.zwsh.callpermission.CallPermissionVivoActivity;
import com.oblafen.zwsh.callpermission.CallPermissionXiaomiActivity;
import com.oblafen.zwsh.fragment.HomeFragment;
import com.oblafen.zwsh.fragment.MineFragment;
import com.oblafen.zwsh.push.PushManager;
import com.oblafen.zwsh.service.AliveAlarmService;

import io.reactivex.functions.Consumer;

public class MainActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener{

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created lazily in onNavigationItemSelected or taken from restored fragments; each is added
     * to the container once and then only shown or hidden.
     */
    private HomeFragment mHomeFragment;
    private MineFragment mMineFragment;
    /**
     * The fragment that the next tab switch must hide; null until a tab is selected.
     */
    private Fragment currentShowFragment;

    /**
     * Any extras given are copied onto the intent, and checkStartTargetActivity later reads them.
     */
    public static void start(Activity activity, Bundle bundle){
        Intent intent = new Intent(activity, MainActivity.class);
        if(bundle != null){
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        VersionType versionType = AppManager.getVersionType();
        findViewById(R.id.tvVersionType).setVisibility(versionType == VersionType.Debug ? View.VISIBLE : View.GONE);

        // Runs before the rest of setup, so this screen becomes the only one left by AppManager.
        AppManager.finishOtherActivity(this);

        BottomNavigationView bottomNavView = findViewById(R.id.bottom_nav_view);
        clearItemViewLongClickToast(bottomNavView);
        bottomNavView.setOnNavigationItemSelectedListener(this);
        // 页面重建时 FragmentManager 已恢复首页和我的：沿用它们，选中首页时隐藏我的
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                mHomeFragment = (HomeFragment) fragment;
            } else if (fragment instanceof MineFragment) {
                mMineFragment = (MineFragment) fragment;
                currentShowFragment = mMineFragment;
            }
        }
        // Routes through onNavigationItemSelected, which creates or shows the home fragment.
        bottomNavView.setSelectedItemId(R.id.main_bottom_nav_home);

        //设置bugly用户ID
        UserInfo userInfo = AppManager.getUserInfo();
        // getUserInfo is dereferenced right away, so a logged-in user must already be stored.
        CrashReport.setUserId(userInfo.getUserId());

        //初始化WebSocket通信
        AppManager.startSocket(userInfo.getWebsocketUrl(), userInfo.getUserId(), userInfo.getToken());

        //初始化PUSH推送
        PushManager.register(getApplicationContext());

        //启动AlarmService
        AliveAlarmService.start(getApplicationContext());

        //检查是否启动指定Activity
        checkStartTargetActivity(getIntent());

        // 如果需要，则提示开启通话权限
        if(SystemVer.isAndroidMOrAbove() && PhonePreferencesHelper.isShowEnableCallPermission()){
            // 本次启动后，设置为不再检查是否开启通话权限
            PhonePreferencesHelper.setShowEnableCallPermission(false);

            // 设置前往设置页面
            ConfirmDialog dlg = new ConfirmDialog.Builder(this)
                    .setCanceledOnTouchOutside(false)
                    .setDialogBackPressedListener(new DialogBackPressedListener() {
                        @Override
                        public boolean onBackPressed() {
                            return true;
                        }
                    })
                    .setMessageTextColor(Utils.getColor(R.color.holo_red_light))
                    .setMessage("为了让您能更加及时收到音视频通话邀请，前往开启通话权限？")
                    .setDialogPositiveListener(new DialogPositiveListener() {
                        @Override
                        public boolean onPositive() {
                            MainActivity.startCallPermissionSettingsActivity(MainActivity.this);
                            return false;
                        }
                    })
                    .setDialogNegativeListener(new DialogNegativeListener() {
                        @Override
                        public boolean onNegative() {
                            ToastUtils.showLongToast("以后可前往「我的」-「通话权限」中设置");
                            return false;
                        }
                    })
                    .create();
            dlg.show();
        } else {
            // 未提示开启通话权限时，检查是否需要更新。
            if(TextUtils.equals(SplashActivity.class.getName(), getIntent()==null ? null : getIntent().getExtras()==null ? null : getIntent().getExtras().getString("Referer"))){
                // Request from splash activity.
                checkUpgradeVersion();
            }
        }

    }

    /**
     * Consumes long clicks on both tab items, so the default long-press hint does not appear.
     */
    private void clearItemViewLongClickToast(BottomNavigationView bottomNavView){
        View itemHome = bottomNavView.findViewById(R.id.main_bottom_nav_home);
        itemHome.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        View itemMine = bottomNavView.findViewById(R.id.main_bottom_nav_mine);
        itemMine.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int selectId = item.getItemId();
        BaseFragment targetFragment = null;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if(currentShowFragment != null && !currentShowFragment.isHidden()){
            fragmentTransaction.hide(currentShowFragment);
        }
        if (selectId == R.id.main_bottom_nav_home) {
            targetFragment = mHomeFragment;
            if(targetFragment == null){
                targetFragment = new HomeFragment();
                mHomeFragment = (HomeFragment) targetFragment;
            }
        } else if (selectId == R.id.main_bottom_nav_mine) {
            targetFragment = mMineFragment;
            if(targetFragment == null){
                targetFragment = new MineFragment();
                mMineFragment = (MineFragment) targetFragment;
            }
        }
        currentShowFragment = targetFragment;
        if(targetFragment != null){
            if(!targetFragment.isAdded()) {
                fragmentTransaction.add(R.id.fragment_container, targetFragment);
            }
            fragmentTransaction.show(targetFragment);
        }
        // Allows a commit after state is saved, for example when a tab is picked while the screen
        // is going away, at the cost of possibly losing that change on restore.
        fragmentTransaction.commitAllowingStateLoss();
        return true;
    }

    /**
     * 启动目标页Activity
     *              targetClassName     目标Activity类名
     */
    private boolean checkStartTargetActivity(Intent intent) {
        if (intent == null) {
            return false;
        }
        // getExtras returns a copy, so the key is removed from the copy for forwarding and from
        // the intent itself so a later call with the same intent does nothing.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }
        if (!bundle.containsKey("targetClassName")) {
            return false;
        }
        String targetClassName = bundle.getString("targetClassName");
        bundle.remove("targetClassName");
        intent.removeExtra("targetClassName");
        if (TextUtils.isEmpty(targetClassName)) {
            return false;
        }
        // A class name that does not resolve to a declared activity throws, and the method then
        // returns false instead of crashing.
        try {
            Intent targetIntent = new Intent();
            targetIntent.putExtras(bundle);
            targetIntent.setComponent(new ComponentName(this, targetClassName));
            startActivity(targetIntent);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * 点击返回键时将应用退到后台
     */
    @Override
    public void onBackPressed() {
        // Keeps this activity alive instead of finishing it, so returning to the app restores the
        // current tab.
        moveTaskToBack(true);
    }

    /**
     * Asks the server for its latest version and offers an upgrade if it is newer. The request is
     * bound to this activity's destroy, and the callbacks show dialogs, so they need the UI
     * thread.
     */
    private void checkUpgradeVersion() {
        HttpManager.getVersion()
                .compose(this.<HttpResponse<GetVersionResp>>bindToDestroy())
                .compose(SchedulersProvider.<HttpResponse<GetVersionResp>>httpToMain())
                .subscribe(new Consumer<HttpResponse<GetVersionResp>>() {
                               @Override
                               public void accept(final HttpResponse<GetVersionResp> resp) throws Exception {
                                   if(!resp.isSucceed()){
                                       LogHelper.d(LogType.Other, TAG, "进入应用检查升级时获取升级版本信息失败：" + resp.getDetailMessage());
                                       return ;
                                   }

                                   GetVersionResp versionInfo = resp.getData();
                                   if(versionInfo == null) {
                                       LogHelper.d(LogType.Other, TAG, "进入应用检查升级时获取升级版本信息时data内容为空");
                                       return ;
                                   }

                                   LogHelper.d(LogType.Other, TAG, "进入应用检查升级时获取升级版本信息:" + versionInfo.toString());
                                   // Only a strictly larger server code prompts; for example local
                                   // 12 against server 13 shows the dialog, while 13 against 13
                                   // returns.
                                   if(VersionUtil.getAppVersionCode() >= versionInfo.getVersionCode()){
                                       return ;
                                   }

                                   final String apkUrl = versionInfo.getApkUrl();
                                   // Silencing is keyed by APK URL, so a release with a new URL
                                   // prompts again even if an older one was dismissed.
                                   if(TextUtils.equals(apkUrl, AppPreferencesHelper.getDisablePopupUpgradeApkUrl())){
                                       // 用户已选择不再提示
                                       return ;
                                   }

                                   // 需要提示升级
                                   StringBuilder sbMessage = new StringBuilder();
                                   String versionDescribe = versionInfo.getVersionDescribe();
                                   if(TextUtils.isEmpty(versionDescribe)){
                                       sbMessage.append("发现新版本" + versionInfo.getVersionName() + "，确认升级新版本？");
                                   } else {
                                       sbMessage.append("发现新版本" + versionInfo.getVersionName() + "，更新内容：");
                                       sbMessage.append(versionDescribe);
                                   }
                                   ConfirmCheckboxDialog dlg = new ConfirmCheckboxDialog.Builder(MainActivity.this)
                                           .setTitle("版本更新")
                                           .setMessage(sbMessage.toString())
                                           .setCheckboxText("不再提示升级当前版本")
                                           .setCheckboxChecked(false)
                                           .setDialogCheckboxPositiveListener(new DialogCheckboxPositiveListener() {
                                               @Override
                                               public boolean onPositive(boolean isCheckboxChecked) {
                                                   showUpgradeDialog(apkUrl);
                                                   return false;
                                               }
                                           })
                                           .setDialogCheckboxNegativeListener(new DialogCheckboxNegativeListener() {
                                               @Override
                                               public boolean onNegative(boolean isCheckboxChecked) {
                                                   // Only a dismissal with the box ticked saves the URL
                                                   // that later checks compare against.
                                                   if(isCheckboxChecked){
                                                       AppPreferencesHelper.saveDisablePopupUpgradeApkUrl(apkUrl);
                                                   }
                                                   return false;
                                               }
                                           })
                                           .create();
                                   dlg.show();

                               }
                           }
                        , new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Network or parse failures are only logged; the user sees no
                                // error for this background check.
                                HttpError error = HttpError.handlException(throwable);
                                LogHelper.d(LogType.Other, TAG, "进入应用检查升级时获取升级版本信息失败：" + error.getErrorDetailMessage());
                            }
                        });
    }

    //HUAWEI  内置的ROM是EMUI系统，MIUI的只能是MIUI系统，OPPO是ColorOS，VIVO是FuntouchOS，MEIZU的内置ROM是基于Meizu OS的自定义系统
    public static void startCallPermissionSettingsActivity(Context context){
        try {
            Intent intent;
            if (DeviceHelper.isEmui()){
                intent = new Intent(context, CallPermissionHuaweiActivity.class);
                context.startActivity(intent);
            }else if(DeviceHelper.isMIUI()){
                intent = new Intent(context, CallPermissionXiaomiActivity.class);
                context.startActivity(intent);
            }else if(DeviceHelper.isOppo()){
                intent = new Intent(context, CallPermissionOppoActivity.class);
                context.startActivity(intent);
            }else if(DeviceHelper.isVivo()){
                intent = new Intent(context, CallPermissionVivoActivity.class);
                context.startActivity(intent);
            }else if(DeviceHelper.isFlyme()){
                intent = new Intent(context, CallPermissionMeizuActivity.class);
                context.startActivity(intent);
            }else {
                intent = new Intent(context, CallPermissionOtherActivity.class);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
