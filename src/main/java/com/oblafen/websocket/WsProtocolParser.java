/*
 * Turns pulled server commands into encrypted replies and reports them through abstract hooks that
 * a subclass implements. Each handler builds a CommMsgResp for the session and terminal. It fills
 * a JSON object with result "1", a success text, the sessionId under deviceno and the echoed
 * actionname. It passes that text with terminalId to HttpSecureUtils.encryptData and returns the
 * response serialized by GsonHelper. applycall, closecall and logout call their hook before
 * building the reply, so a hook that throws means no reply is returned. syncServerTime only
 * replies.
 */
package com.oblafen.websocket;

import com.oblafen.PhoneLogger;
import com.oblafen.websocket.bean.ApplyCallReq;
import com.oblafen.websocket.uitls.HttpSecureUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WsProtocolParser {
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_FAILURE = 0;
    protected abstract void onApplyCall(ApplyCallReq applyCallReq);
    protected abstract void onCloseCall(ApplyCallReq applyCallReq);
    protected abstract void onLogout(String token);

    /**
     * 处理applycall命令
     */
    public String applycall(String sessionId, String terminalId, SessionPullMsg pullMsg) throws JSONException {
        CommMsgResp commMsgResp = new CommMsgResp(sessionId, terminalId);
        // terminalId is the last argument to ApplyCallReq, and only applycall also sets the
        // community name.
        ApplyCallReq applyCallReq = new ApplyCallReq(pullMsg.getActionname(), pullMsg.getCallid(), pullMsg.getDevicename(), pullMsg.getDeviceno(), terminalId);
        applyCallReq.setCommunityname(pullMsg.getCommunityname());
        onApplyCall(applyCallReq);

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("result", "1");
        jsonObject.put("msg", "成功");
        jsonObject.put("deviceno", sessionId);
        jsonObject.put("actionname", pullMsg.getActionname());

        commMsgResp.setSessionMsg(HttpSecureUtils.encryptData(terminalId, jsonObject.toString()));
        return GsonHelper.getInstance().toJsonStr(commMsgResp);
    }

    /**
     * 处理closecall命令
     */
    public String closecall(String sessionId, String terminalId, SessionPullMsg pullMsg) throws JSONException {
        CommMsgResp commMsgResp = new CommMsgResp(sessionId, terminalId);
        // The request passed here has no community name set.
        onCloseCall(new ApplyCallReq(pullMsg.getActionname(), pullMsg.getCallid(), pullMsg.getDevicename(), pullMsg.getDeviceno(), terminalId));

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("result", "1");
        jsonObject.put("msg", "成功");
        jsonObject.put("deviceno", sessionId);
        jsonObject.put("actionname", pullMsg.getActionname());

        commMsgResp.setSessionMsg(HttpSecureUtils.encryptData(terminalId, jsonObject.toString()));

        return GsonHelper.getInstance().toJsonStr(commMsgResp);
    }

    /**
     * 同步服务器时间命令
     */
    public String syncServerTime(String sessionId, String terminalId, SessionPullMsg pullMsg) throws JSONException {
        // WebSocketManager uses this for any actionname it does not list. It calls no hook, and
        // its reply carries no time value.
        CommMsgResp commMsgResp = new CommMsgResp(sessionId, terminalId);
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("result", "1");
        jsonObject.put("msg", "成功");
        jsonObject.put("deviceno", sessionId);
        jsonObject.put("actionname", pullMsg.getActionname());

        commMsgResp.setSessionMsg(HttpSecureUtils.encryptData(terminalId, jsonObject.toString()));
        return GsonHelper.getInstance().toJsonStr(commMsgResp);
    }

    public String logout(String sessionId, String terminalId, SessionPullMsg pullMsg) throws JSONException{
        PhoneLogger.i("logout ========================");
        CommMsgResp commMsgResp = new CommMsgResp(sessionId, terminalId);

        // The token may be null if the pulled JSON had no token key.
        onLogout(pullMsg.getToken());
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("result", "1");
        jsonObject.put("msg", "成功");
        jsonObject.put("deviceno", sessionId);
        jsonObject.put("actionname", pullMsg.getActionname());

        commMsgResp.setSessionMsg(HttpSecureUtils.encryptData(terminalId, jsonObject.toString()));
        return GsonHelper.getInstance().toJsonStr(commMsgResp);
    }

}
