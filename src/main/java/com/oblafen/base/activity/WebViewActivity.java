/*
 * Opens one URL in a CustomWebView under the base toolbar, taking the title, title mode and
 * address from the extras that startWithUrl sets. It forwards resume and pause to the web view,
 * walks back through the page history on the back key, and destroys the view with the screen.
 */
package com.oblafen.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oblafen.base.R;
import com.oblafen.base.view.CustomWebView;
import com.oblafen.base.view.WebChromeClientListener;

/**
 * 显示一个网页（协议、隐私政策等）：标题栏加CustomWebView，返回键先回退网页历史
 */
public class WebViewActivity extends BaseActivity {

    private static final String KEY_TITLE = "title";
    private static final String KEY_USE_WEB_TITLE = "useWebTitle";
    private static final String KEY_URL = "url";

    private CustomWebView webView;

    /**
     * @param title       标题栏标题
     * @param useWebTitle true：网页标题加载后替换标题栏标题
     * @param url         网页地址
     */
    public static void startWithUrl(Context context, String title, boolean useWebTitle, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_USE_WEB_TITLE, useWebTitle);
        intent.putExtra(KEY_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Must come before updateToolbarTitle, which uses the toolbar stored here. The extra's
        // title then replaces the default label title.
        setToolbarView(findViewById(R.id.toolbarView));
        updateToolbarTitle(getIntent().getStringExtra(KEY_TITLE));
        webView = findViewById(R.id.webView);
        // Without the flag no chrome listener is set, and the title from the extra stays for the
        // page's whole life.
        if (getIntent().getBooleanExtra(KEY_USE_WEB_TITLE, false)) {
            webView.setWebChromeClientListener(new WebChromeClientListener() {
                @Override
                public void webProgressChanged(CustomWebView view, int newProgress) {
                }

                @Override
                public void webReceivedTitle(CustomWebView view, String title) {
                    // Each title the page reports overwrites the toolbar title, so navigating to
                    // another page updates it again.
                    updateToolbarTitle(title);
                }
            });
        }
        webView.loadUrl(getIntent().getStringExtra(KEY_URL));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded so the web view pauses and resumes together with the screen.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onBackPressed() {
        // Only once the history is exhausted does the base back handling close the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }
}
