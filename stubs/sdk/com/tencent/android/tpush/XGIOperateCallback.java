// Plain stand-in for the Tencent TPNS push SDK (not served): the result callback of registerPush.
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    /**
     * data: the device's TPNS token (String)
     */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
