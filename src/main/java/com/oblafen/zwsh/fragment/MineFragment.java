/*
 * Builds the profile tab: it shows the user's avatar, name and ID from AppManager and sends each
 * settings row to its activity. When the view is created it quietly asks the server for version
 * info. The version row asks again with a progress dialog and offers an upgrade when the server's
 * version code is higher. Both version paths share versionDisposable and store the latest response
 * as the tag of tvUpgrade, which the About Us row passes on. After confirmation, logout calls the
 * server, clears local data, holds a blocking progress dialog for six seconds and then opens the
 * login screen.
 */
package com.oblafen.zwsh.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.oblafen.base.AppManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.dialog.ConfirmDialog;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.DialogPositiveListener;
import com.oblafen.base.dialog.ProgressTipDialog;
import com.oblafen.base.fragment.BaseFragment;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.responsedata.GetVersionResp;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.system.SystemVer;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.utils.Utils;
import com.oblafen.base.utils.VersionUtil;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.activity.AboutUsActivity;
import com.oblafen.zwsh.activity.AccountSettingsActivity;
import com.oblafen.zwsh.activity.CallSettingsActivity;
import com.oblafen.zwsh.activity.FeedbackActivity;
import com.oblafen.zwsh.activity.MainActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class MineFragment extends BaseFragment {
    private static String TAG = "MineFragment";

    private ImageView ivUserIcon;
    private TextView tvUserName;
    private TextView tvUserId;
    private View layoutCallPermission;
    private View layoutCallSettings;
    private View layoutAccountSettings;
    private View layoutFeedback;
    private View layoutVersion;
    private View layoutAboutUs;
    private View btnLogout;

    /**
     * Besides showing the upgrade badge, its tag holds the latest GetVersionResp from either
     * version request, or null until one returns data.
     */
    private TextView tvUpgrade;//系统升级

    /**
     * Shared by initGetVersion and checkVersion; while it is live, the silent check does not start
     * and the manual check disposes it first.
     */
    private Disposable versionDisposable;
    /**
     * Live while a logout request or its six-second wait is running, which blocks a second logout.
     */
    private Disposable logoutDisposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_mine, container, false);
        // Views must be bound before initClick sets listeners on them; data is filled in later, in
        // onViewCreated.
        initView(view);
        initClick();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData runs after onCreateView has returned, so every view from initView is already
        // bound.
        initData();
    }

    public void initView(View view) {
        ivUserIcon = view.findViewById(R.id.ivUserIcon);
        tvUserName = view.findViewById(R.id.tvUserName);
        tvUserId = view.findViewById(R.id.tvUserId);
        layoutCallPermission = view.findViewById(R.id.layoutCallPermission);
        // The call-permission row is shown only when SystemVer.isAndroidMOrAbove() is true;
        // otherwise it is GONE and takes no space.
        layoutCallPermission.setVisibility(SystemVer.isAndroidMOrAbove() ? View.VISIBLE : View.GONE);
        layoutCallSettings = view.findViewById(R.id.layoutCallSettings);
        layoutAccountSettings = view.findViewById(R.id.layoutAccountSettings);
        layoutFeedback = view.findViewById(R.id.layoutFeedback);
        layoutVersion = view.findViewById(R.id.layoutVersion);
        layoutAboutUs = view.findViewById(R.id.layoutAboutUs);
        btnLogout = view.findViewById(R.id.btnLogout);
        tvUpgrade = view.findViewById(R.id.tvUpgrade);
    }

    public void initClick() {
        layoutCallPermission.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                MainActivity.startCallPermissionSettingsActivity(getContext());
            }
        });

        layoutCallSettings.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                startActivity(new Intent(getContext(), CallSettingsActivity.class));
            }
        });

        layoutAccountSettings.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                startActivity(new Intent(getContext(), AccountSettingsActivity.class));
            }
        });

        layoutFeedback.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                startActivity(new Intent(getContext(), FeedbackActivity.class));
            }
        });

        layoutVersion.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                checkVersion();
            }
        });

        layoutAboutUs.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                GetVersionResp getVersionResp = null;
                // The tag is null until a version request has returned data, and in that case
                // AboutUsActivity receives null.
                Object tag = tvUpgrade.getTag();
                if (tag != null && tag instanceof GetVersionResp)
                    getVersionResp = (GetVersionResp) tag;

                AboutUsActivity.startAboutUs(getContext(), getVersionResp);
            }
        });

        btnLogout.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                // Logout only starts after the user confirms in this dialog.
                new ConfirmDialog.Builder(getContext())
                        .setMessage("您确定要退出登录吗？")
                        .setDialogPositiveListener(new DialogPositiveListener() {
                            @Override
                            public boolean onPositive() {
                                clickLogout();
                                return false;
                            }
                        })
                        .create()
                        .show();
            }

        });
    }

    private void initData() {
        //初始化数据信息
        loadUserIcon();
        // getUserInfo() is dereferenced for each field, so a user record must be present when the
        // tab is created.
        tvUserName.setText(AppManager.getUserInfo().getUsername());
        tvUserId.setText(String.format("ID：%s", AppManager.getUserInfo().getUserId()));

        initGetVersion();
    }

    //加载用户头像
    private void loadUserIcon() {
        // The load is tied to this fragment's lifecycle. The avatar is center-cropped and then
        // given dp_4 corners, shows people_default while loading, and is not served from the
        // in-memory cache.
        Glide.with(this)
                .load(AppManager.getUserInfo().getUsersPhoto())
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        LogHelper.d(LogType.Other, TAG, "头像加载失败（isFirstResource:" + isFirstResource + "）:" + e.getMessage());
                        // Returning false from both callbacks lets Glide update the target as
                        // usual; the listener only logs.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        LogHelper.d(LogType.Other, TAG, "头像加载成功（isFirstResource:" + isFirstResource + "）");
                        return false;
                    }
                })
                .placeholder(R.drawable.people_default)
                .apply(new RequestOptions().transforms(
                        new CenterCrop(),
                        new RoundedCorners(Utils.getDimensionPixelSize(R.dimen.dp_4))))
                .skipMemoryCache(true)
                .into(ivUserIcon);
    }

    /**
     * 初始化查询是否需要更新
     */
    private void initGetVersion() {
        // If a version request (silent or manual) is already running, this one is skipped instead
        // of duplicating it.
        if (versionDisposable != null && !versionDisposable.isDisposed()) return;
        versionDisposable = HttpManager.getVersion()
                .compose(bindToDestroy())
                .compose(SchedulersProvider.httpToMain())
                .subscribe(new Consumer<HttpResponse<GetVersionResp>>() {
                    @Override
                    public void accept(HttpResponse<GetVersionResp> response) throws Exception {
                        // Failed responses and empty data are only logged; the badge and tag keep
                        // their previous state.
                        if (response.isSucceed()) {
                            GetVersionResp versionResp = response.getData();
                            if (versionResp == null) {
                                LogHelper.d(LogType.Other, TAG, "获取升级版本信息时data内容为空");
                            } else {
                                LogHelper.d(LogType.Other, TAG, "获取升级版本信息:" + versionResp.toString());
                                updateNewVersionInfo(versionResp);
                            }
                        } else
                            LogHelper.d(LogType.Other, TAG, "获取升级版本信息失败：" + response.getDetailMessage());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors from the silent check are only logged; the user sees nothing.
                        HttpError httpError = HttpError.handlException(throwable);
                        LogHelper.d(LogType.Other, TAG, "获取升级版本信息失败：" + httpError.getErrorDetailMessage());
                    }
                });
    }

    /**
     * 检测新版本
     */
    private void checkVersion() {
        // A manual check always takes over: any pending request, including the silent one, is
        // disposed so its result cannot arrive after this one.
        if (versionDisposable != null && !versionDisposable.isDisposed()) versionDisposable.dispose();

        versionDisposable = HttpManager.getVersion()
                .compose(bindToDestroy())
                .compose(SchedulersProvider.httpToMain())
                .compose(bindProgressDialog("正在检测新版本…", true))
                .subscribe(new Consumer<HttpResponse<GetVersionResp>>() {
                    @Override
                    public void accept(HttpResponse<GetVersionResp> response) throws Exception {
                        // Unlike the silent check, each failure here is shown to the user as a
                        // toast.
                        if (response.isSucceed() == false) {
                            LogHelper.d(LogType.Other, TAG, "手动获取升级版本信息失败：" + response.getDetailMessage());
                            ToastUtils.show(response.getMessage());
                            return;
                        }

                        final GetVersionResp versionResp = response.getData();
                        if (versionResp == null) {
                            LogHelper.d(LogType.Other, TAG, "手动获取升级版本信息时data内容为空");
                            ToastUtils.show("获取版本信息为空");
                            return;
                        }

                        LogHelper.d(LogType.Other, TAG, "手动获取升级版本信息:" + versionResp.toString());

                        // The badge and tag are updated before the comparison, so they reflect
                        // this response even when no upgrade is offered.
                        updateNewVersionInfo(versionResp);

                        //当前版本再与返回的升级版本比对
                        if (VersionUtil.getAppVersionCode() >= versionResp.getVersionCode()) {
                            ToastUtils.show("当前已是最新版本");
                        } else {
                            // The URL is captured now and handed to showUpgradeDialog only if the
                            // user confirms.
                            final String apkUrl = versionResp.getApkUrl();
                            StringBuilder sb = new StringBuilder();
                            String versionDescribe = versionResp.getVersionDescribe();
                            // An empty description gets a plain confirmation question; otherwise
                            // the change text follows the version name.
                            if (TextUtils.isEmpty(versionDescribe)) {
                                //也许升级版本说明为空
                                sb.append("新版本" + versionResp.getVersionName() + "，确认升级新版本？");
                            } else {
                                sb.append("新版本" + versionResp.getVersionName() + "，更新内容：");
                                sb.append(versionDescribe);
                            }
                            new ConfirmDialog.Builder(getContext())
                                    .setMessage(sb.toString())
                                    .setDialogPositiveListener(new DialogPositiveListener() {
                                        @Override
                                        public boolean onPositive() {
                                            FragmentActivity activity = getActivity();
                                            // The upgrade dialog lives on BaseActivity, so it is
                                            // shown only while the fragment is attached to one;
                                            // otherwise the tap does nothing.
                                            if (activity != null && activity instanceof BaseActivity) {
                                                ((BaseActivity) activity).showUpgradeDialog(apkUrl);
                                            }
                                            return false;
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        HttpError httpError = HttpError.handlException(throwable);
                        // Shows the short error message to the user and logs the detailed one.
                        ToastUtils.show(httpError.getErrorMessage());
                        LogHelper.d(LogType.Other, TAG, "手动获取升级版本信息失败：" + httpError.getErrorDetailMessage());
                    }
                });
    }

    /**
     * 更新新版本信息
     *
     * @param resp
     */
    private void updateNewVersionInfo(GetVersionResp resp) {
        // The badge shows only when the server code is strictly higher: installed 12 with server
        // 13 shows it, while 12 with 12 hides it.
        tvUpgrade.setVisibility(VersionUtil.getAppVersionCode() < resp.getVersionCode() ? View.VISIBLE : View.GONE);
        // Storing the response lets the About Us row pass it on without another request.
        tvUpgrade.setTag(resp);
    }


    /**
     * 退出登录
     */
    private void clickLogout() {
        // Repeated confirmations while a logout is in flight are ignored.
        if (logoutDisposable != null && !logoutDisposable.isDisposed()) return;

        // Returning true from the back-press listener keeps the dialog open, so the user cannot
        // dismiss it during the six-second wait.
        final ProgressTipDialog progressTipDialog = showLoadingProgressTipDialog("正在退出…", new DialogBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                //不允许通过返回键关闭
                return true;
            }
        });

        // Binding to destroy before flatMap also drops the logout request itself if the fragment
        // is destroyed.
        logoutDisposable = HttpManager.logout()
                .compose(bindToDestroy())
                .subscribeOn(SchedulersProvider.subscribeOnHttp())
                .flatMap(new Function<HttpResponse<String>, ObservableSource<HttpResponse<String>>>() {
                    @Override
                    public ObservableSource<HttpResponse<String>> apply(HttpResponse<String> response) throws Exception {
                        // A failed logout response becomes an error carrying the server message;
                        // it skips data clearing and goes to the error consumer.
                        if (!response.isSucceed())
                            return Observable.error(new Throwable(response.getMessage()));

                        //清除相关数据
                        AppManager.logoutClearData("手动登出", getContext());

                        // The same response is emitted again when the timer fires, so the success
                        // consumer runs six seconds after local data was cleared.
                        return Observable.timer(6, TimeUnit.SECONDS).map(new Function<Long, HttpResponse<String>>() {
                            @Override
                            public HttpResponse<String> apply(Long aLong) throws Exception { //保证加载框在 网络请求成功后 展示 6s
                                return response;
                            }
                        });
                    }
                })
                // The wait above ends with the fragment too.
                .compose(bindToDestroy())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpResponse<String>>() {
                    @Override
                    public void accept(HttpResponse<String> response) throws Exception {
                        // On success the dialog closes and the login screen opens; local data was
                        // already cleared in flatMap.
                        progressTipDialog.dismiss();
                        AppManager.startLoginActivity(getContext(), null);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        HttpError httpError = HttpError.handlException(throwable);
                        // On failure the dialog switches to the error message instead of closing;
                        // if the request itself failed, clearing and navigation never happened.
                        progressTipDialog.error(httpError.getErrorMessage());
                    }
                });
    }

}
