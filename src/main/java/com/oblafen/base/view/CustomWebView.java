/*
 * A WebView from the imported SDK that turns on JavaScript and DOM storage and forwards its client
 * callbacks to three optional listeners. The two inner clients update shared state during loads:
 * isLoading and isReceivedError track the latest main-page load. firstUrlPath keeps the first
 * loaded URL without its parameters. fileChooserCallback holds a pending file request until
 * fileChooserResult answers it. Every forward checks its listener for null first.
 */
package com.oblafen.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;

import com.oblafen.base.constant.PlatformConstant;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 基于X5内核的WebView：开启JavaScript，把页面加载、标题进度和文件上传事件转交给各监听对象
 */
public class CustomWebView extends WebView {
    /**
     * 平台网页调用App方法时使用的对象名，如 window.android.AuthSuccess(data)
     */
    public static final String JS_INTERFACE_NAME = "android";

    /**
     * Optional; while this is null, URLs load in the view itself and page events are not
     * forwarded.
     */
    private WebViewClientListener webViewClientListener;
    private WebChromeClientListener webChromeClientListener;
    /**
     * While this is null, onShowFileChooser returns false and the page's file request gets no
     * chooser from this view.
     */
    private WebFileChooseListener webFileChooseListener;
    // 网页等待选择结果的回调，同一时间只有一个
    private ValueCallback<Uri[]> fileChooserCallback;
    // 首次加载地址去掉参数后的路径
    private String firstUrlPath;
    /**
     * True from onPageStarted until onPageFinished.
     */
    private boolean isLoading;
    /**
     * Cleared at each page start and set by a main-frame network or HTTP error.
     */
    private boolean isReceivedError;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Both clients must be installed, because the listeners, the loading state and the file
        // chooser all depend on them.
        setWebViewClient(new ClientImpl());
        setWebChromeClient(new ChromeClientImpl());
    }

    public void setWebViewClientListener(WebViewClientListener listener) {
        this.webViewClientListener = listener;
    }

    public void setWebChromeClientListener(WebChromeClientListener listener) {
        this.webChromeClientListener = listener;
    }

    public void setWebFileChooseListener(WebFileChooseListener listener) {
        this.webFileChooseListener = listener;
    }

    /**
     * 以平台网页约定的对象名注册JS接口
     */
    public void addJavascriptInterface(Object object) {
        addJavascriptInterface(object, JS_INTERFACE_NAME);
    }

    @Override
    public void loadUrl(String url) {
        if (firstUrlPath == null) {
            // Only the first call records the path, so later navigations are still compared
            // against the starting page in doUpdateVisitedHistory.
            firstUrlPath = PlatformConstant.getUrlAbsolutePath(url);
        }
        super.loadUrl(url);
    }

    public void loadUri(Uri uri) {
        if (uri != null) {
            loadUrl(uri.toString());
        }
    }

    /**
     * 把选择结果交回网页，uri为null表示没有选择
     */
    public void fileChooserResult(Uri uri) {
        if (fileChooserCallback != null) {
            // A null value tells the page that nothing was picked. The callback is cleared after
            // use, so a second call does nothing.
            fileChooserCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            fileChooserCallback = null;
        }
    }

    /**
     * 最近一次加载主页面时是否出错
     */
    public boolean isReceivedError() {
        return isReceivedError;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * 网页内容是否还能向上滚动（未处于顶部）
     */
    public boolean canScrollUp() {
        // A scroll offset of 0 means the content is at the top, so this returns false there.
        return getWebScrollY() > 0;
    }

    private class ClientImpl extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True means the listener handled the URL and the view does not load it. With no
            // listener, false lets the view load it.
            return webViewClientListener != null && webViewClientListener.webShouldUrlLoading(CustomWebView.this, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isLoading = true;
            // Reset here so that an error from the previous page does not stick to the new one.
            isReceivedError = false;
            if (webViewClientListener != null)
                webViewClientListener.webPageStarted(CustomWebView.this, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            isLoading = false;
            if (webViewClientListener != null)
                webViewClientListener.webPageFinished(CustomWebView.this, url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // firstUrlPath is passed along so the listener can compare the new URL with the
            // starting page.
            if (webViewClientListener != null)
                webViewClientListener.webUpdateVisitedHistory(CustomWebView.this, url, isReload, firstUrlPath);
        }

        // 只在主页面出错时回调（子资源的错误不走这个方法）
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            isReceivedError = true;
            if (webViewClientListener != null)
                webViewClientListener.webReceivedError(CustomWebView.this, failingUrl, errorCode, description);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // 图标、图片等子资源的Http错误不算页面加载失败
            if (!request.isForMainFrame())
                return;
            isReceivedError = true;
            if (webViewClientListener != null)
                webViewClientListener.webReceivedHttpError(CustomWebView.this, request.getUrl().toString(),
                        response.getStatusCode(), response.getReasonPhrase());
        }
    }

    private class ChromeClientImpl extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (webChromeClientListener != null)
                webChromeClientListener.webProgressChanged(CustomWebView.this, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (webChromeClientListener != null)
                webChromeClientListener.webReceivedTitle(CustomWebView.this, title);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (webFileChooseListener == null)
                return false;
            // Saved before dispatching so the listener can answer later through fileChooserResult;
            // a new request replaces an unanswered one.
            fileChooserCallback = callback;
            String[] acceptTypes = params.getAcceptTypes();
            String acceptType = acceptTypes.length == 1 ? acceptTypes[0] : "";
            // For images, capture chooses between taking a picture and picking one. Audio and
            // video reach the recorders only when capture is set; otherwise they fall through to
            // startFileChoose.
            boolean capture = params.isCaptureEnabled();
            try {
                if (acceptType.startsWith("image/")) {
                    if (capture) webFileChooseListener.startTakePicture(CustomWebView.this, acceptType);
                    else webFileChooseListener.startImageChoose(CustomWebView.this, acceptType);
                } else if (capture && acceptType.startsWith("audio/")) {
                    webFileChooseListener.startRecordAudio(CustomWebView.this, acceptType);
                } else if (capture && acceptType.startsWith("video/")) {
                    webFileChooseListener.startRecordVideo(CustomWebView.this, acceptType);
                } else {
                    CharSequence title = params.getTitle();
                    webFileChooseListener.startFileChoose(CustomWebView.this, title == null ? null : title.toString(), acceptType);
                }
            } catch (Exception e) {
                // If starting a chooser throws, the page receives null at once instead of waiting
                // forever.
                fileChooserResult(null);
            }
            // Returning true keeps the request with this view even after a failure, since the
            // callback has already been answered.
            return true;
        }
    }
}
