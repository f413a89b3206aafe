/*
 * Retrofit declarations for the platform server, covering push token registration, call handling,
 * user account actions, feedback and version lookup. Every method posts a BaseReqBody and returns
 * an HttpResponse, the two types PlatformConverterFactory converts. Where the data type is String,
 * callers receive the decrypted text and parse it themselves.
 */
package com.oblafen.base.http.api;

import com.oblafen.base.http.requestbean.AddBackInfoReq;
import com.oblafen.base.http.requestbean.AgreeAndRejectCallReq;
import com.oblafen.base.http.requestbean.ArgeeCallResp;
import com.oblafen.base.http.requestbean.ChangePwdReq;
import com.oblafen.base.http.requestbean.CloseCallReq;
import com.oblafen.base.http.requestbean.FeedbackDetailListReq;
import com.oblafen.base.http.requestbean.FeedbackListReq;
import com.oblafen.base.http.requestbean.FeedbackReq;
import com.oblafen.base.http.requestbean.GetVersionReq;
import com.oblafen.base.http.requestbean.LogoutReq;
import com.oblafen.base.http.requestbean.PhoneReq;
import com.oblafen.base.http.requestbean.PushTokenReq;
import com.oblafen.base.http.requestbean.UserChangePhoneReq;
import com.oblafen.base.http.requestbean.UserLogInReq;
import com.oblafen.base.http.requestbean.UserResetReq;
import com.oblafen.base.http.requestbody.BaseReqBody;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.responsedata.GetVersionResp;
import com.oblafen.base.http.responsedata.UserLogInResp;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 平台服务器接口
 */
public interface PlatformApi {

    /**
     * Paths are relative to the Retrofit base URL. The data of this reply arrives as decrypted
     * text.
     */
    @POST("api/push/token")
    Observable<HttpResponse<String>> sendRegTokenToServer(@Body BaseReqBody<PushTokenReq> bodyData);

    /**
     * One of three methods here whose data has its own type. The converter parses the decrypted
     * text into ArgeeCallResp instead of handing over a string.
     */
    @POST("api/call/agree")
    Observable<HttpResponse<ArgeeCallResp>> sendAgreeCallReq(@Body BaseReqBody<AgreeAndRejectCallReq> bodyData);

    /**
     * Takes the same request type as sendAgreeCallReq; only the path differs.
     */
    @POST("api/call/reject")
    Observable<HttpResponse<String>> sendRejectCallReq(@Body BaseReqBody<AgreeAndRejectCallReq> bodyData);

    /**
     * data 为含 callid、deviceno、token、userno 的JSON文本
     */
    @POST("api/call/confirm")
    Observable<HttpResponse<String>> confirmCallValid(@Body BaseReqBody<String> bodyData);

    /**
     * Posts a CloseCallReq. The String data is the decrypted text as it stands.
     */
    @POST("api/call/close")
    Observable<HttpResponse<String>> sendCloseCallReq(@Body BaseReqBody<CloseCallReq> bodyData);

    /**
     * The login reply data is parsed into UserLogInResp instead of being returned as text.
     */
    @POST("api/user/login")
    Observable<HttpResponse<UserLogInResp>> userLogin(@Body BaseReqBody<UserLogInReq> bodyData);

    /**
     * Takes a PhoneReq, as userCheckRegister does.
     */
    @POST("api/user/code")
    Observable<HttpResponse<String>> userGetCode(@Body BaseReqBody<PhoneReq> bodyData);

    /**
     * Registration posts the same ChangePwdReq type as userChangePwd.
     */
    @POST("api/user/register")
    Observable<HttpResponse<String>> userRegister(@Body BaseReqBody<ChangePwdReq> bodyData);

    /**
     * 凭验证码重设忘记的密码
     */
    @POST("api/user/changepwd")
    Observable<HttpResponse<String>> userChangePwd(@Body BaseReqBody<ChangePwdReq> bodyData);

    /**
     * resultcode：1 未注册，2 已注册
     */
    @POST("api/user/checkregister")
    Observable<HttpResponse<String>> userCheckRegister(@Body BaseReqBody<PhoneReq> bodyData);

    /**
     * 凭原密码修改密码
     */
    @POST("api/user/resetpwd")
    Observable<HttpResponse<String>> userReset(@Body BaseReqBody<UserResetReq> bodyData);

    /**
     * Posts a UserChangePhoneReq. The reply data comes back as decrypted text.
     */
    @POST("api/user/changephone")
    Observable<HttpResponse<String>> userChangePhone(@Body BaseReqBody<UserChangePhoneReq> bodyData);

    /**
     * data 为JSON数组文本，每项含 feedbackno、addtime、content
     */
    @POST("api/feedback/list")
    Observable<HttpResponse<String>> userFeedbackList(@Body BaseReqBody<FeedbackListReq> bodyData);

    @POST("api/feedback/add")
    Observable<HttpResponse<String>> userFeedback(@Body BaseReqBody<FeedbackReq> bodyData);

    @POST("api/feedback/reply")
    Observable<HttpResponse<String>> addBackInfo(@Body BaseReqBody<AddBackInfoReq> bodyData);

    /**
     * data 为JSON数组文本，每项含 addtime、content
     */
    @POST("api/feedback/detail")
    Observable<HttpResponse<String>> feedbackDetailList(@Body BaseReqBody<FeedbackDetailListReq> bodyData);

    /**
     * The version reply data is parsed into GetVersionResp.
     */
    @POST("api/version")
    Observable<HttpResponse<GetVersionResp>> getVersion(@Body BaseReqBody<GetVersionReq> bodyData);

    /**
     * logout and logoff post the same LogoutReq type and differ only in their path.
     */
    @POST("api/user/logout")
    Observable<HttpResponse<String>> logout(@Body BaseReqBody<LogoutReq> bodyData);

    /**
     * 注销帐号
     */
    @POST("api/user/logoff")
    Observable<HttpResponse<String>> logoff(@Body BaseReqBody<LogoutReq> bodyData);
}
