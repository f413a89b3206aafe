/*
 * Hosts a web page that authorizes an already obtained account token and reports the outcome to
 * the host activity through Listener. The account arrives in the fragment arguments, and
 * onViewCreated turns its URL-encoded token into the page URL. The page answers through the
 * injected script bridge. AuthSuccess parses the page data, syncs cookies and copies the stored
 * credentials into the result before it calls webAuthSucceed. Load errors, bad arguments, parse
 * failures and the page's AuthFail all go through authFailedFinish, which does nothing once the
 * listener has been cleared in onDetach.
 */
package com.oblafen.zwsh.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.CookieSyncManager;
import com.oblafen.base.constant.PlatformConfig;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.log.WebJsLogger;
import com.oblafen.base.preferences.AccountInfo;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.view.CustomWebView;
import com.oblafen.base.view.WebViewClientListener;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.fragment.WebBaseFragment;
import com.oblafen.zwsh.web.JsInterface;

import java.net.URLEncoder;

public class LoginAuthFragment extends WebBaseFragment {

    private final String TAG = LoginAuthFragment.class.getSimpleName();
    private CustomWebView webView;
    private Listener mListener;
    private AccountInfo accountInfo;

    /**
     * Callbacks the host activity must implement; onAttach casts the context to this type, so a
     * host without it fails with ClassCastException.
     */
    public interface Listener{
        void webAuthSucceed(UserInfo userInfo);
        void webAuthFailed(String detailMessage);
    }

    /**
     * Keeps every navigation inside this web view and turns load or HTTP errors into an auth
     * failure that carries the error code.
     */
    private final WebViewClientListener webViewClientListener = new WebViewClientListener() {
        @Override
        public boolean webShouldUrlLoading(CustomWebView webView, String url) {
            // Loading the URL here and returning true keeps redirects in this view instead of
            // passing them to another app.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void webPageStarted(CustomWebView webView, String url, Bitmap favicon) { }

        @Override
        public void webPageFinished(CustomWebView webView, String url) { }

        @Override
        public void webUpdateVisitedHistory(CustomWebView view, String url, boolean isReload, String urlPath) { }

        // Both error hooks end the flow, so the host is told to stop waiting for the page.
        @Override
        public void webReceivedError(CustomWebView webView, String url, int errorCode, String description) {
            LogHelper.e(LogType.Login, TAG, "授权页面加载失败（" + errorCode + "）:" + description);
            authFailedFinish("授权页面加载失败（" + errorCode + "）");
        }

        @Override
        public void webReceivedHttpError(CustomWebView webView, String url, int errorCode, String description) {
            LogHelper.e(LogType.Login, TAG, "授权页面Http失败（" + errorCode + "）");
            authFailedFinish("授权页面加载失败（" + errorCode + "）");
        }
    };

    public LoginAuthFragment() {
        // Required empty public constructor
    }

    /**
     * The account travels in the arguments Bundle so it is restored with the fragment; AccountInfo
     * must therefore be Serializable.
     */
    public static LoginAuthFragment newInstance(AccountInfo accountInfo) {
        LoginAuthFragment fragment = new LoginAuthFragment();
        Bundle args = new Bundle();
        args.putSerializable("accountInfo", accountInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (Listener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login_auth, container, false);
        webView = view.findViewById(R.id.customWebView);
        webView.setWebViewClientListener(webViewClientListener);
        // Exposes AuthSuccess and AuthFail to the page's script.
        webView.addJavascriptInterface(new WebJsInterface());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // Fails early if the Bundle is null, lacks the key, or holds a null value.
        if (bundle != null && bundle.containsKey("accountInfo")){
            accountInfo = (AccountInfo) bundle.getSerializable("accountInfo");
        }
        if (bundle == null || !bundle.containsKey("accountInfo") || accountInfo == null){
            LogHelper.e(LogType.Login, TAG, "授权建立时获取帐号信息失败");
            authFailedFinish("授权获取帐号信息失败");
            return ;
        }

        String url;
        try {
            String token = accountInfo.getToken();
            // The format gets the literal 1 and the encoded token; for example a token "a b+c"
            // becomes "a+b%2Bc". A null token or a bad format throws and is caught below.
            url = String.format(PlatformConfig.getLoginAuthUrlFormat(), 1, URLEncoder.encode(token, "utf-8"));
        } catch (Exception e) {
            LogHelper.e(LogType.Login, TAG, "创建授权请求URL失败:" + e.getMessage());
            authFailedFinish("创建授权页面URL失败");
            return ;
        }

        // Runs only after accountInfo is set, so the bridge callbacks can rely on it.
        webView.loadUrl(url);
    }

    /**
     * Skips the call after onDetach, so late page callbacks do not reach a gone host.
     */
    private void authFailedFinish(String detailMessage) {
        if (mListener != null) {
            mListener.webAuthFailed(detailMessage);
        }
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view created in onCreateView together with the fragment's view.
        webView.destroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Each method returns the string from generateResponse to the calling page; true means the
     * callback was handled.
     */
    private class WebJsInterface extends JsInterface {
        @JavascriptInterface
        public String AuthSuccess(String data) {
            WebJsLogger.i(TAG, "Js回调AuthSuccess(" + data + ")");
            UserInfo userInfo;
            try {
                // Any parse error ends the flow as a failure and returns the message to the page.
                userInfo = parseAuthParameter(data);
            } catch (Exception e) {
                LogHelper.e(LogType.Login, TAG, "Js回调AuthSuccess中data解析失败：" + e.getMessage());
                authFailedFinish("授权数据解析失败");
                return generateResponse(false, "data解析失败：" + e.getMessage());
            }
            try {
                // 同步一下Cookie
                CookieSyncManager.createInstance(getActivity());
                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
                LogHelper.e(LogType.Login, TAG, "Js回调AuthSuccess同步Cookie失败：" + e.getMessage());
                authFailedFinish("授权Cookie同步失败");
                return generateResponse(false, "同步Cookie失败");
            }
            try {
                // Fills the parsed user with the credentials passed in, so the host gets one
                // object with both page data and login data.
                userInfo.setAccount(accountInfo.getAccount());
                userInfo.setPassword(accountInfo.getPassword());
                userInfo.setPhone(accountInfo.getPhone());
                userInfo.setToken(accountInfo.getToken());
            } catch (Exception e) {
                authFailedFinish("授权添加帐号信息失败");
                return generateResponse(false, "授权添加帐号信息失败");
            }
            // The host hears of success only while it is attached, but the page still gets a
            // success reply.
            if (mListener != null){
                mListener.webAuthSucceed(userInfo);
            }
            return generateResponse(true, "");
        }

        @JavascriptInterface
        public String AuthFail(String data) {
            WebJsLogger.e(TAG, "Js回调AuthFail(" + data + ")");
            // The page's data string becomes the failure message passed to the host unchanged.
            authFailedFinish(data);
            return generateResponse(true, "");
        }
    }
}
