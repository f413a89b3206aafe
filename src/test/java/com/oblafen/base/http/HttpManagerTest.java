package com.oblafen.base.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblafen.base.AppManager;
import com.oblafen.base.constant.PlatformConfig;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.responsedata.FeedbackDetailListResp;
import com.oblafen.base.http.responsedata.FeedbackListResp;
import com.oblafen.base.http.responsedata.GetVersionResp;
import com.oblafen.base.http.responsedata.UserLogInResp;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.utils.MD5Utils;
import com.oblafen.stub.PlatformStub;
import com.oblafen.zwsh.StubPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * HttpManager's calls through the real interceptors and converters against the stub platform.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest extends StubPlatform {

    private static String md5(String password) {
        return MD5Utils.digest(password).toLowerCase();
    }

    private static String fetch(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /**
     * Logs in as a new account and keeps the token where HttpManager reads it.
     */
    private static void signIn(String phone) {
        stub.addAccount(phone, "pw1234");
        UserInfo userInfo = new UserInfo();
        userInfo.setToken(HttpManager.userLogin(phone, md5("pw1234")).blockingFirst().getData().getToken());
        AppManager.resetUserInfoByLogin(userInfo);
    }

    @Test
    public void logInWithTheRightPasswordOnlyAndAuthPageHandsOverTheUser() throws Exception {
        PlatformStub.Account account = stub.addAccount("13900000001", "secret1");
        HttpResponse<UserLogInResp> wrong = HttpManager.userLogin("13900000001", md5("secret2")).blockingFirst();
        assertFalse(wrong.isSucceed());
        assertEquals("密码错误", wrong.getMessage());

        HttpResponse<UserLogInResp> right = HttpManager.userLogin("13900000001", md5("secret1")).blockingFirst();
        assertTrue(right.isSucceed());
        String url = String.format(PlatformConfig.getLoginAuthUrlFormat(), 1, URLEncoder.encode(right.getData().getToken(), "utf-8"));
        Matcher page = Pattern.compile("AuthSuccess\\('(.*)'\\)").matcher(fetch(url));
        assertTrue(page.find());
        JsonObject user = JsonParser.parseString(page.group(1)).getAsJsonObject();
        assertEquals(account.userId, user.get("userId").getAsString());
        assertEquals(account.personNo, user.get("personNo").getAsString());
    }

    @Test
    public void registerANewPhoneWithItsCodeThenLogIn() {
        String phone = "13900000002";
        assertEquals(1, HttpManager.userCheckRegister(phone).blockingFirst().getResultcode());
        assertTrue(HttpManager.userGetCode(phone).blockingFirst().isSucceed());
        // in the order UserRegisterActivity passes them: phone, password, password again, code
        assertTrue(HttpManager.userRegister(phone, md5("abc123"), md5("abc123"), stub.getCode(phone)).blockingFirst().isSucceed());
        assertEquals(2, HttpManager.userCheckRegister(phone).blockingFirst().getResultcode());
        assertTrue(HttpManager.userLogin(phone, md5("abc123")).blockingFirst().isSucceed());
    }

    @Test
    public void sentFeedbackIsInTheList() {
        signIn("13900000003");
        assertTrue(HttpManager.userFeedback("门禁卡刷不开").blockingFirst().isSucceed());
        FeedbackListResp list = FeedbackListResp.formatJson(HttpManager.userFeedbackList().blockingFirst().getData());
        assertEquals(1, list.getItem().size());
        assertEquals("门禁卡刷不开", list.getItem().get(0).getContent());
    }

    @Test
    public void replyToFeedbackIsInItsDetail() {
        signIn("13900000004");
        HttpManager.userFeedback("电梯有异响").blockingFirst();
        String feedbackno = FeedbackListResp.formatJson(HttpManager.userFeedbackList().blockingFirst().getData())
                .getItem().get(0).getFeedbackno();
        assertTrue(HttpManager.AddBackInfo(feedbackno, "三号电梯").blockingFirst().isSucceed());
        FeedbackDetailListResp detail = FeedbackDetailListResp.formatJson(HttpManager.FeedbackDetailList(feedbackno).blockingFirst().getData());
        assertEquals("三号电梯", detail.getItem().get(0).getContent());
    }

    @Test
    public void versionOnOfferAndItsApk() throws Exception {
        GetVersionResp version = HttpManager.getVersion().blockingFirst().getData();
        assertEquals(stub.versionCode, version.getVersionCode());
        assertEquals(stub.versionDescribe, version.getVersionDescribe());
        assertArrayEquals(stub.apk, new OkHttpClient().newCall(new Request.Builder().url(version.getApkUrl()).build())
                .execute().body().bytes());
    }

    @Test
    public void refusedRequestGivesTheScreensItsMessageThroughHttpError() {
        signIn("13900000005");
        assertTrue(HttpManager.logout().blockingFirst().isSucceed());
        Throwable refused = HttpManager.userFeedbackList().ignoreElements().blockingGet();
        assertEquals("登录已失效，请重新登录", HttpError.handlException(refused).getErrorMessage());
    }
}
