/*
 * Schema constants and an immutable row of call_record. DatabaseManager runs CREATE_TABLE, and
 * CallRecordOpt uses the column names for its insert, trim and query and builds rows through the
 * constructor.
 */
package com.oblafen.base.database.table;

/**
 * 来电记录表，一个 callId 只存一条。
 */
public class CallRecord {
    public static final String TABLE_NAME = "call_record";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CALL_ID = "call_id";
    public static final String COLUMN_PUSH_BRAND = "push_brand";
    public static final String COLUMN_MESSAGE_TYPE = "message_type";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_CALL_TIME = "call_time";
    public static final String COLUMN_DEVICE_NO = "device_no";
    public static final String COLUMN_COMMUNITY_NAME = "community_name";
    public static final String COLUMN_DEVICE_NAME = "device_name";

    /**
     * _id AUTOINCREMENT grows with each insert and serves as the tie-break of the newest-first
     * order. UNIQUE on call_id is what lets CONFLICT_IGNORE inserts drop duplicates.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_CALL_ID + " TEXT UNIQUE, "
            + COLUMN_PUSH_BRAND + " TEXT, "
            + COLUMN_MESSAGE_TYPE + " TEXT, "
            + COLUMN_USER_ID + " TEXT, "
            + COLUMN_CALL_TIME + " TEXT, "
            + COLUMN_DEVICE_NO + " TEXT, "
            + COLUMN_COMMUNITY_NAME + " TEXT, "
            + COLUMN_DEVICE_NAME + " TEXT)";

    private final String callId;
    private final String pushBrand;
    private final String messageType;
    private final String userId;
    /**
     * Stored as TEXT and sorted as a string, so its format must keep string order equal to time
     * order.
     */
    private final String callTime;
    private final String deviceNo;
    private final String communityName;
    private final String deviceName;

    /**
     * The parameter order matches the column order read back by index in
     * CallRecordOpt.findByDescLimit.
     */
    public CallRecord(String callId, String pushBrand, String messageType, String userId, String callTime,
                      String deviceNo, String communityName, String deviceName) {
        this.callId = callId;
        this.pushBrand = pushBrand;
        this.messageType = messageType;
        this.userId = userId;
        this.callTime = callTime;
        this.deviceNo = deviceNo;
        this.communityName = communityName;
        this.deviceName = deviceName;
    }

    public String getCallId() {
        return callId;
    }

    public String getPushBrand() {
        return pushBrand;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getUserId() {
        return userId;
    }

    public String getCallTime() {
        return callTime;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getCommunityName() {
        return communityName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
