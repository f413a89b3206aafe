/*
 * Hosts the home page in a CustomWebView inside a pull-to-refresh layout. onActivityCreated loads
 * the main home URL. A pull-down reloads it, and so does showing the fragment again, but only
 * after a load error or when no page has finished for five minutes. The client listener ends the
 * refresh animation, wipes WebView history, logs out when a no-login page is requested and opens
 * other tapped links in PlatformWebActivity. isStartedNewWebViewActivity is set on that launch and
 * cleared in onActivityResult, so only one such activity starts at a time.
 */
package com.oblafen.zwsh.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.layout.listener.ScrollBoundaryDecider;
import com.oblafen.base.AppManager;
import com.oblafen.base.constant.PlatformConfig;
import com.oblafen.base.log.WebViewLogger;
import com.oblafen.base.view.CustomWebView;
import com.oblafen.base.view.WebViewClientListener;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.activity.PlatformWebActivity;

/**
 * Describe：首页主程序
 */
public class HomeFragment extends WebBaseFragment implements OnRefreshListener {
    private final String TAG = HomeFragment.class.getSimpleName();

    private SmartRefreshLayout refreshLayout;
    private CustomWebView webView;
    /**
     * True from launching PlatformWebActivity until its result comes back; while it is set, tapped
     * links are still swallowed but open nothing.
     */
    private boolean isStartedNewWebViewActivity;
    private final int CODE_START_NEW_WEBVIEW_ACTIVITY = 10101;
    /**
     * The clock starts when the fragment is constructed, so until the first page finishes, the
     * five-minute stale check counts from creation.
     */
    private long lastLoadPageFinishedTime = SystemClock.elapsedRealtime();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_home, container, false);

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        webView = rootView.findViewById(R.id.customWebView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout.setScrollBoundaryDecider(new ScrollBoundaryDecider() {
            @Override
            public boolean canRefresh(View content) {
                // Pull-to-refresh only starts when the web content is scrolled to its top;
                // otherwise the gesture scrolls the page.
                return !webView.canScrollUp();
            }

            @Override
            public boolean canLoadMore(View content) {
                // Load-more is never allowed; the layout is used only for pull-down refresh.
                return false;
            }

        });
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));

        webView.setWebViewClientListener(webViewClientListener);
    }

    /**
     * 加载主页
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView.loadUrl(PlatformConfig.getMainHomeUrl());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) timeOutReload();
    }

    @Override
    public void onStart() {
        super.onStart();
        timeOutReload();
    }

    /**
     * Called from onStart and when the fragment is shown again. An error always forces a reload.
     * Otherwise it reloads once more than 5 * 60 * 1000 = 300000 ms have passed since the last
     * finished page: a page finished 301000 ms ago is reloaded, one finished 299000 ms ago is not.
     */
    private void timeOutReload() {
        boolean needReload = false;
        if (webView.isReceivedError()) {
            needReload = true; //出错强制重新加载
        } else {
            if (SystemClock.elapsedRealtime() - lastLoadPageFinishedTime > 5 * 60 * 1000) {
                //超过5分钟没有完成当前页面加载，重新加载
                needReload = true;
            }
        }

        // A load already in progress is left alone rather than restarted.
        if (needReload && !webView.isLoading()) {
            webView.reload();
        }
    }

    /**
     * 下拉刷新，重新加载网页
     *
     * @param refreshLayout
     */
    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        webView.reload();
    }


    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.destroy();
    }

    private final WebViewClientListener webViewClientListener = new WebViewClientListener() {

        @Override
        public void webPageStarted(CustomWebView view, String url, Bitmap favicon) {

        }

        @Override
        public void webPageFinished(CustomWebView view, String url) {
            // Every finished page, including ones reached by link or redirect, resets the
            // staleness clock.
            lastLoadPageFinishedTime = SystemClock.elapsedRealtime();
            if (refreshLayout.isRefreshing())
                refreshLayout.finishRefresh();
        }

        @Override
        public void webReceivedError(CustomWebView view, String url, int errorCode, String description) {
            // Passing false ends the refresh header in its failed state rather than as a success.
            if (refreshLayout.isRefreshing())
                refreshLayout.finishRefresh(false);
        }

        @Override
        public void webReceivedHttpError(CustomWebView view, String url, int statusCode, String reasonPhrase) {
            if (refreshLayout.isRefreshing())
                refreshLayout.finishRefresh(false);
        }

        // History is cleared on each visited-history update, so the WebView keeps no back stack of
        // pages.
        @Override
        public void webUpdateVisitedHistory(CustomWebView view, String url, boolean isReload, String urlPath) {
            //清除历史记录
            view.clearHistory();
        }

        @Override
        public boolean webShouldUrlLoading(CustomWebView view, String url) {
            // Returning true cancels the load after logging the user out.
            if (PlatformConfig.isNoLoginPageUrl(url)) {
                WebViewLogger.e(TAG, "WebView准备跳转到未登录网页被拦截，退出登录");
                AppManager.authorizationExpiredLogout(getContext());
                return true;
            }

            boolean shouldOverride = false;

            // The main home URL always loads in place.
            if (PlatformConfig.isMainHomePageUrl(url)) {   //如果是主页返回false就OK
            } else {
                if (view.getHitTestResult() == null) {
                    //获取不到点击信息时交由WebView自行加载
                } else {

                    //点击了其它非首页的链接，全部以新界面形式显示
                    if (!isStartedNewWebViewActivity) {
                        isStartedNewWebViewActivity = true;

                        Intent intent = new Intent();
                        intent.setClass(getContext(), PlatformWebActivity.class);
                        intent.setData(Uri.parse(url));
                        startActivityForResult(intent, CODE_START_NEW_WEBVIEW_ACTIVITY);
                    }
                    // The URL is overridden here even when a PlatformWebActivity is already open,
                    // so the home WebView never navigates to a tapped non-home link itself.
                    shouldOverride = true;
                }
            }

            return shouldOverride;
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CODE_START_NEW_WEBVIEW_ACTIVITY:
                // Any result, including a cancel, re-enables opening links in a new activity.
                isStartedNewWebViewActivity = false;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
