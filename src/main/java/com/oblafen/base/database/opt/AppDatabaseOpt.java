/*
 * Whole-database reset: a null where clause deletes every row of call_record, the only table
 * created.
 */
package com.oblafen.base.database.opt;

import com.oblafen.base.database.DatabaseManager;
import com.oblafen.base.database.table.CallRecord;

/**
 * 整库操作。
 */
public class AppDatabaseOpt {

    /**
     * 注销、切换平台时删除所有表的数据。
     */
    public static void clearData() {
        DatabaseManager.getDatabase().delete(CallRecord.TABLE_NAME, null, null);
    }
}
