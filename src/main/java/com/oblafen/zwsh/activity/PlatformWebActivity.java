/*
 * Hosts one web page per activity and opens each tapped link to another page in a new instance of
 * itself, started for result. A static stack shared by all instances records the live pages. When
 * a child is asked to load a URL that an earlier page owns, or the main screen's URL, it returns
 * that URL as its result and finishes. Each parent then either loads it or passes it further up
 * the same way. URLs of pages meant for logged-out users trigger a logout instead.
 */
package com.oblafen.zwsh.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebHistoryItem;
import com.oblafen.base.AppManager;
import com.oblafen.base.constant.PlatformConfig;
import com.oblafen.base.log.WebViewLogger;
import com.oblafen.base.view.CustomWebView;
import com.oblafen.base.view.ToolbarView;
import com.oblafen.base.view.WebChromeClientListener;
import com.oblafen.base.view.WebFileChooseListener;
import com.oblafen.base.view.WebViewClientListener;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.web.WebViewActivityStack;

/**
 * 功    能：平台级别的WebView页面
 */
public class PlatformWebActivity extends WebActivity {
    //日志过滤标签
    private final String TAG = PlatformWebActivity.class.getSimpleName() + "（hashCode:" + hashCode() + "）";
    //当前Activity的记录栈
    private static final WebViewActivityStack WEBVIEW_ACTIVITY_STACK = new WebViewActivityStack();
    //启动新的WebViewActivity的请求码
    private final int CODE_START_NEW_WEBVIEW_ACTIVITY = 10101;
    //请求码
    private final int CODE_WEB_IMAGE_CHOOSE = 1621;
    /**
     * Media codes 1621 to 1625 differ from the child-page code 10101, the only code
     * onActivityResult handles itself; every other code goes to super.
     */
    private final int CODE_WEB_TAKE_CAPTURE = 1622;
    private final int CODE_WEB_FILE_CHOOSE = 1623;
    private final int CODE_WEB_RECORD_AUDIO = 1624;
    private final int CODE_WEB_RECORD_VIDEO = 1625;
    //当前页的主域名地址
    private String currentPageMainUrl;
    //界面上的WebView
    private CustomWebView webView;
    //是否已经启动了一个新的WebViewActivity：启动新WebViewActivity时置为true，在onActivityResult中重置为false
    private boolean isStartedNewWebViewActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //将当前页面入栈
        WEBVIEW_ACTIVITY_STACK.push(this);
        setContentView(R.layout.activity_platform_web);
        //获取ToolbarView
        ToolbarView toolbarView = findViewById(R.id.toolbarView);
        setToolbarView(toolbarView);
        //获取webView
        webView = findViewById(R.id.webView);
        webView.addJavascriptInterface(new WebViewJsInterface());
        //设置监听
        webView.setWebViewClientListener(webViewClientListener);
        webView.setWebChromeClientListener(webChromeClientListener);
        webView.setWebFileChooseListener(webFileChooseListener);

        Uri currentUri = getIntent().getData();
        // Only assigned here, so this stays the path the instance owns for its whole life; it is
        // null when the intent carries no data.
        currentPageMainUrl = currentUri == null ? null : currentUri.toString();
        webView.loadUri(currentUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    /**
     * 选择图片操作完成的回调
     *
     * @param resultCode Activity.RESULT_OK：成功完成操作；Activity.RESULT_CANCELED：用户取消操作
     * @param imageUrl   返回图片的URL地址（图片的Uri地址）
     */
    @Override
    public void imageChooseComplete(int resultCode, boolean isException, Uri imageUrl) {
        // In this and the other completion callbacks, resultCode and isException are not checked;
        // the URI is passed to fileChooserResult as received.
        webView.fileChooserResult(imageUrl);
    }

    /**
     * 文件回调
     *
     * @param resultCode Activity.RESULT_OK：成功完成操作；Activity.RESULT_CANCELED：用户取消操作
     * @param isException 是否发生异常
     * @param fileUrl    返回文件的本地URL地址（文件URL地址）
     */
    @Override
    public void fileChooseComplete(int resultCode, boolean isException, Uri fileUrl) {
        webView.fileChooserResult(fileUrl);
    }

    @Override
    public void takePictureComplete(int resultCode, boolean isException, Uri resultUri) {
        webView.fileChooserResult(resultUri);
    }

    @Override
    public void recordAudioComplete(int resultCode, boolean isException, Uri audioUrl) {
        webView.fileChooserResult(audioUrl);
    }

    @Override
    public void recordVideoComplete(int resultCode, boolean isException, Uri videoUrl) {
        webView.fileChooserResult(videoUrl);
    }

    @Override
    public void onWebLocationChanged(String location) {
        // location is inserted without quotes, so it must already be a JavaScript literal: the
        // value {"lat":1} gives javascript:SetLocation({"lat":1}).
        String strUrl = String.format("javascript:SetLocation(%s)", location);
        webView.loadUrl(strUrl);
    }

    public String getCurrentPageMainUrl() {
        return currentPageMainUrl;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset for every request code, so after any child returns, a later link can start a new
        // child again.
        isStartedNewWebViewActivity = false;
        if (requestCode == CODE_START_NEW_WEBVIEW_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                Uri resultUri = data == null ? null : data.getData();
                String resultUrl = resultUri == null ? null : resultUri.toString();
                if (resultUrl != null) {
                    // A matching path loads here. A main-screen URL, or a URL owned by another
                    // page in the stack, is forwarded with the same data as this page finishes,
                    // unwinding until the owning page. Any other URL also loads here.
                    if (PlatformConfig.compareUrlAbsolutePath(resultUrl, currentPageMainUrl)) {
                        //继续显示WebPage
                        webView.onResume();
                        webView.loadUri(resultUri);
                    } else if (PlatformConfig.isMainActivityUrl(resultUrl) || WEBVIEW_ACTIVITY_STACK.containsPagePath(resultUrl)) {
                        //释放当前页面和新打开的页面
                        setResult(resultCode, data);
                        finish();
                    } else {
                        // onActivityResult runs before this activity's onResume, so the web view
                        // is resumed explicitly before loading.
                        webView.onResume();
                        webView.loadUri(resultUri);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //-------------------------------------------------------------------------------------------------------
    //外部响应方法
    /**
     * 回退按钮点击的回调
     */
    @Override
    public void onBackPressed() {
        // Back steps through this WebView's history first. With no history left, the parent
        // receives RESULT_CANCELED, which its onActivityResult ignores apart from resetting the
        // launch flag.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //将当前页面出栈
        WEBVIEW_ACTIVITY_STACK.remove(this);
        webView.destroy();
    }


    //-------------------------------------------------------------------------------------------------------
    //WebView监听对象
    /**
     * WebView加载或者切换页面动作监听对象
     */
    private final WebViewClientListener webViewClientListener = new WebViewClientListener() {
        @Override
        public void webPageStarted(CustomWebView view, String url, Bitmap favicon) {

        }

        @Override
        public void webPageFinished(CustomWebView view, String url) {

        }

        // The checks run in a fixed order and the first match decides. With an earlier page in the
        // stack, a URL with that page's path is sent back up the chain, a URL with this page's own
        // path loads here, and any other tapped URL opens a new instance.
        @Override
        public boolean webShouldUrlLoading(CustomWebView view, String url) {
            //当前页面的地址是否为未登录页面
            if (PlatformConfig.isNoLoginPageUrl(url)) {
                WebViewLogger.e(TAG, "WebView准备跳转到未登录网页被拦截，退出登录");
                //回到登录页面
                AppManager.authorizationExpiredLogout(PlatformWebActivity.this);
                return true;
            }

            //当前页面的地址不发生变化
            if (PlatformConfig.compareUrlAbsolutePath(url, currentPageMainUrl)) {
                // Same path as this page, so the URL loads in this WebView without a new activity.
                return false;
            }

            //1、当前页面的地址是否已经存在于WebViewActivity的页面栈
            if (WEBVIEW_ACTIVITY_STACK.containsPagePath(url)) {
                // The URL travels back as the result so each parent's onActivityResult can check
                // whether it owns it.
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                setResult(RESULT_OK, intent);
                //关闭当前Activity
                finish();
                return true;
            }

            //2、当前页面是否为主界面的地址
            //如果当前地址为主界面地址，则关闭当前web界面，并发送回调，携带跳转参数
            if (PlatformConfig.isMainActivityUrl(url)) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                setResult(RESULT_OK, intent);
                //关闭当前Activity
                finish();
                return true;
            }

            //无点击过，根据点击触发的URL跳转特征，此处可能为自动跳转
            if (view.getHitTestResult() == null) {
                // A null hit-test result means no tap led here, so the navigation is treated as an
                // automatic redirect and loaded in place.
                return false;
            }

            //3、启动新的WebView对象
            if (isStartedNewWebViewActivity) {
                //如果已经启动了新的WebViewActivity，则直接拦截WebView跳转，等待新的Activity返回结果
                return true;
            }
            //标志已经启动了新的WebViewActivity
            isStartedNewWebViewActivity = true;
            //启动新的WebViewActivity
            Intent intent = new Intent();
            // The flag set just above blocks further children until onActivityResult clears it, so
            // repeated link events start only one instance.
            intent.setClass(PlatformWebActivity.this, PlatformWebActivity.class);
            intent.setData(Uri.parse(url));
            startActivityForResult(intent, CODE_START_NEW_WEBVIEW_ACTIVITY);
            return true;
        }

        @Override
        public void webUpdateVisitedHistory(CustomWebView view, String url, boolean isReload, String urlPath) {
            // When url starts with urlPath the whole history is dropped, so canGoBack turns false
            // and back then leaves this activity.
            if (!TextUtils.isEmpty(url) && url.startsWith(urlPath)) {
                view.clearHistory();
                return;
            }

            WebBackForwardList backForwardList = view.copyBackForwardList();
            final int count = backForwardList.getSize();
            // With one entry or none there is nothing to trim.
            if (count <= 1) {
                return;
            }

            WebHistoryItem firstItem = backForwardList.getItemAtIndex(0);
            String firstUrl = firstItem == null ? null : firstItem.getUrl();
            // When the first entry's path differs from url, history is cleared only if the entry
            // at index count - 2 starts with urlPath (index 1 when there are 3 entries); otherwise
            // it is kept.
            if (!TextUtils.isEmpty(firstUrl) && !PlatformConfig.compareUrlAbsolutePath(firstUrl, url)) {
                WebHistoryItem lastItem = backForwardList.getItemAtIndex(count - 2);
                String lastUrl = lastItem == null ? null : lastItem.getUrl();
                if (lastUrl != null && lastUrl.startsWith(urlPath)) {
                    view.clearHistory();
                }
                return;
            }
            // Reached when the first entry is empty or shares url's path; then the history is
            // cleared.
            view.clearHistory();
        }

        @Override
        public void webReceivedHttpError(CustomWebView view, String url, int statusCode, String reasonPhrase) {

        }

        @Override
        public void webReceivedError(CustomWebView view, String url, int errCode, String errMessage) {

        }
    };

    /**
     * WebView界面装饰监听对象
     */
    private final WebChromeClientListener webChromeClientListener = new WebChromeClientListener() {
        @Override
        public void webProgressChanged(CustomWebView view, int newProgress) {

        }

        @Override
        public void webReceivedTitle(CustomWebView view, String title) {
            //更新ToolbarView的Title
            updateToolbarTitle(title);
        }
    };

    /**
     * WebView文件上传监听对象
     */
    private final WebFileChooseListener webFileChooseListener = new WebFileChooseListener() {
        // Each kind of upload is started with its own request code from the constants above.
        @Override
        public void startImageChoose(CustomWebView view, String acceptType) throws Exception {
            startImageChooseActivity(CODE_WEB_IMAGE_CHOOSE);
        }

        @Override
        public void startTakePicture(CustomWebView view, String acceptType) throws Exception {
            startTakePictureActivity(CODE_WEB_TAKE_CAPTURE);
        }

        @Override
        public void startFileChoose(CustomWebView view, String title, String acceptType) throws Exception {
            startFileChooseActivity(CODE_WEB_FILE_CHOOSE, acceptType);
        }

        @Override
        public void startRecordAudio(CustomWebView view, String acceptType) throws Exception {
            startRecordAudioActivity(CODE_WEB_RECORD_AUDIO);
        }

        @Override
        public void startRecordVideo(CustomWebView view, String acceptType) throws Exception {
            startRecordVideoActivity(CODE_WEB_RECORD_VIDEO);
        }
    };
}
