/*
 * Records the state of two push channels, a vendor channel and TPNS, each with the same steps: a
 * token, a register outcome and an upload outcome. Each outcome is a success flag, a time string
 * and a result string. All of them are written separately through setters, so the object holds
 * whatever was last written and checks nothing about how the values agree.
 */
package com.oblafen.base.preferences;

/**
 * 厂商推送与 TPNS 的注册、上传状态，以 Gson JSON 保存在 "share_app"。
 */
public class PushTokenInfo {
    /**
     * Vendor channel type and the token it returned; they match the same-named fields sent in
     * PushTokenReq.
     */
    private String brandType;
    private String brandToken;
    /**
     * The register flag, time and result are set independently, so a caller that updates only the
     * flag leaves an older time and result in place.
     */
    private boolean brandRegisterSucceed;
    /**
     * Times are plain strings in whatever format the caller writes; nothing here parses or
     * compares them.
     */
    private String brandRegisterTime;
    private String brandRegisterResult;
    /**
     * The upload flag, time and result follow the same pattern for the step that sends the vendor
     * token.
     */
    private boolean brandUploadSucceed;
    private String brandUploadTime;
    private String brandUploadResult;
    /**
     * The TPNS token and its register and upload fields mirror the vendor group one for one.
     */
    private String tpnsToken;
    private boolean tpnsRegisterSucceed;
    private String tpnsRegisterTime;
    private String tpnsRegisterResult;
    private boolean tpnsUploadSucceed;
    private String tpnsUploadTime;
    private String tpnsUploadResult;

    public String getBrandType() {
        return brandType;
    }

    public void setBrandType(String brandType) {
        this.brandType = brandType;
    }

    public String getBrandToken() {
        return brandToken;
    }

    public void setBrandToken(String brandToken) {
        this.brandToken = brandToken;
    }

    public void setBrandRegisterSucceed(boolean brandRegisterSucceed) {
        this.brandRegisterSucceed = brandRegisterSucceed;
    }

    public String getBrandRegisterTime() {
        return brandRegisterTime;
    }

    public void setBrandRegisterTime(String brandRegisterTime) {
        this.brandRegisterTime = brandRegisterTime;
    }

    public String getBrandRegisterResult() {
        return brandRegisterResult;
    }

    public void setBrandRegisterResult(String brandRegisterResult) {
        this.brandRegisterResult = brandRegisterResult;
    }

    public void setBrandUploadSucceed(boolean brandUploadSucceed) {
        this.brandUploadSucceed = brandUploadSucceed;
    }

    public String getBrandUploadTime() {
        return brandUploadTime;
    }

    public void setBrandUploadTime(String brandUploadTime) {
        this.brandUploadTime = brandUploadTime;
    }

    public String getBrandUploadResult() {
        return brandUploadResult;
    }

    public void setBrandUploadResult(String brandUploadResult) {
        this.brandUploadResult = brandUploadResult;
    }

    public String getTpnsToken() {
        return tpnsToken;
    }

    public void setTpnsToken(String tpnsToken) {
        this.tpnsToken = tpnsToken;
    }

    public void setTpnsRegisterSucceed(boolean tpnsRegisterSucceed) {
        this.tpnsRegisterSucceed = tpnsRegisterSucceed;
    }

    public String getTpnsRegisterTime() {
        return tpnsRegisterTime;
    }

    public void setTpnsRegisterTime(String tpnsRegisterTime) {
        this.tpnsRegisterTime = tpnsRegisterTime;
    }

    public String getTpnsRegisterResult() {
        return tpnsRegisterResult;
    }

    public void setTpnsRegisterResult(String tpnsRegisterResult) {
        this.tpnsRegisterResult = tpnsRegisterResult;
    }

    public void setTpnsUploadSucceed(boolean tpnsUploadSucceed) {
        this.tpnsUploadSucceed = tpnsUploadSucceed;
    }

    public String getTpnsUploadTime() {
        return tpnsUploadTime;
    }

    public void setTpnsUploadTime(String tpnsUploadTime) {
        this.tpnsUploadTime = tpnsUploadTime;
    }

    public String getTpnsUploadResult() {
        return tpnsUploadResult;
    }

    public void setTpnsUploadResult(String tpnsUploadResult) {
        this.tpnsUploadResult = tpnsUploadResult;
    }
}
