/*
 * Reads and writes call_record rows through DatabaseManager. Inserts keep the first row for each
 * callId. deleteExpired trims the table to the newest 50 rows, using the same ordering as the
 * query. findByDescLimit wraps the query in an Observable that runs when subscribed.
 */
package com.oblafen.base.database.opt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblafen.base.database.DatabaseManager;
import com.oblafen.base.database.table.CallRecord;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 来电记录。"最新" 按来电时间（yyyyMMddHHmmssSSS，字符串顺序即时间顺序）倒序，同一时间按
 * 存入顺序倒序。只保留最新的 KEEP_COUNT 条，其余视为过期。
 */
public class CallRecordOpt {
    private static final int KEEP_COUNT = 50;
    /**
     * Ties on call time fall back to _id. Of two rows with the same time and ids 7 and 9, row 9
     * ranks first.
     */
    private static final String ORDER_NEWEST_FIRST =
            CallRecord.COLUMN_CALL_TIME + " DESC, " + CallRecord.COLUMN_ID + " DESC";

    /**
     * 同一 callId 已存在时不再插入（表上 callId 唯一）。
     */
    public static void insertWhenNotExist(CallRecord record) {
        ContentValues values = new ContentValues();
        values.put(CallRecord.COLUMN_CALL_ID, record.getCallId());
        values.put(CallRecord.COLUMN_PUSH_BRAND, record.getPushBrand());
        values.put(CallRecord.COLUMN_MESSAGE_TYPE, record.getMessageType());
        values.put(CallRecord.COLUMN_USER_ID, record.getUserId());
        values.put(CallRecord.COLUMN_CALL_TIME, record.getCallTime());
        values.put(CallRecord.COLUMN_DEVICE_NO, record.getDeviceNo());
        values.put(CallRecord.COLUMN_COMMUNITY_NAME, record.getCommunityName());
        values.put(CallRecord.COLUMN_DEVICE_NAME, record.getDeviceName());
        // CONFLICT_IGNORE works with the UNIQUE call_id column: a second record with an existing
        // callId leaves the stored row untouched and raises no error.
        DatabaseManager.getDatabase().insertWithOnConflict(CallRecord.TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * 删除最新 50 条以外的记录。
     */
    public static void deleteExpired() {
        // The subquery picks the ids of the 50 newest rows, and every other row is deleted. With
        // 53 rows the three oldest go; with 50 or fewer nothing does.
        DatabaseManager.getDatabase().delete(CallRecord.TABLE_NAME,
                CallRecord.COLUMN_ID + " NOT IN (SELECT " + CallRecord.COLUMN_ID + " FROM " + CallRecord.TABLE_NAME
                        + " ORDER BY " + ORDER_NEWEST_FIRST + " LIMIT ?)",
                new String[]{String.valueOf(KEEP_COUNT)});
    }

    /**
     * 订阅时查询最新的 limit 条，最新的在前。
     */
    public static Observable<List<CallRecord>> findByDescLimit(final int limit) {
        // fromCallable defers the query until subscription and runs it on the subscriber's thread
        // or scheduler. Each new subscription queries again.
        return Observable.fromCallable(new Callable<List<CallRecord>>() {
            @Override
            public List<CallRecord> call() throws Exception {
                List<CallRecord> records = new ArrayList<>();
                // The column order here must match the CallRecord constructor, because rows are
                // read by index 0 to 7.
                Cursor cursor = DatabaseManager.getDatabase().rawQuery("SELECT "
                        + CallRecord.COLUMN_CALL_ID + ", " + CallRecord.COLUMN_PUSH_BRAND + ", "
                        + CallRecord.COLUMN_MESSAGE_TYPE + ", " + CallRecord.COLUMN_USER_ID + ", "
                        + CallRecord.COLUMN_CALL_TIME + ", " + CallRecord.COLUMN_DEVICE_NO + ", "
                        + CallRecord.COLUMN_COMMUNITY_NAME + ", " + CallRecord.COLUMN_DEVICE_NAME
                        + " FROM " + CallRecord.TABLE_NAME + " ORDER BY " + ORDER_NEWEST_FIRST + " LIMIT ?",
                        new String[]{String.valueOf(limit)});
                try {
                    while (cursor.moveToNext()) {
                        records.add(new CallRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                                cursor.getString(7)));
                    }
                } finally {
                    // Closed in finally, so a failing read still releases the cursor.
                    cursor.close();
                }
                return records;
            }
        });
    }
}
