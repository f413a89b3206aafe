// Plain stand-in for the Tencent TPNS push SDK (not served): a pass-through message as the receiver gets it.
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String customContent;

    XGPushTextMessage(String customContent) {
        this.customContent = customContent;
    }

    /**
     * the message's android.custom_content, as the sender wrote it
     */
    public String getCustomContent() {
        return customContent;
    }
}
