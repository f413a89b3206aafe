/*
 * Base for pages that show platform web pages. The nested WebViewJsInterface adds one
 * page-callable method, WebLocationChanged: it logs the call, posts the location to the subclass's
 * onWebLocationChanged on the UI thread, and answers the page at once with a success result. The
 * page therefore gets its answer before the subclass has handled the location.
 */
package com.oblafen.zwsh.activity;

import android.webkit.JavascriptInterface;

import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.log.WebJsLogger;
import com.oblafen.zwsh.web.JsInterface;

/**
 * 显示平台网页的页面基类：网页通过 WebViewJsInterface 调用App
 */
public abstract class WebActivity extends BaseActivity {

    private final String TAG = WebActivity.class.getSimpleName();

    /**
     * 网页通过 WebLocationChanged(location) 告知位置，location 为JavaScript字面量（带引号的字符串或JSON对象）
     */
    public abstract void onWebLocationChanged(String location);

    protected class WebViewJsInterface extends JsInterface {
        @JavascriptInterface
        public String WebLocationChanged(final String location) {
            WebJsLogger.i(TAG, "Js回调WebLocationChanged(" + location + ")");
            // JS接口在WebView的后台线程调用，页面操作回到主线程
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onWebLocationChanged(location);
                }
            });
            return generateResponse(true, "");
        }
    }
}
