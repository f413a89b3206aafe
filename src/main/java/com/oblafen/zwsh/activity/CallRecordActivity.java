/*
 * Shows the most recent call records as a vertical list. onCreate builds the list and its empty
 * adapter first. It then starts a database query, and the result is handed to the adapter on the
 * main thread. A failed query shows a toast with the error message instead.
 */
package com.oblafen.zwsh.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.database.opt.CallRecordOpt;
import com.oblafen.base.database.table.CallRecord;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.activity.adapter.CallRecordAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.List;

public class CallRecordActivity extends BaseActivity {

    private RecyclerView rlvCallRecord;
    private CallRecordAdapter callRecordAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_record);
        setToolbarView(findViewById(R.id.toolbarView));
        initView();
        initData();
    }

    private void initView() {
        rlvCallRecord = findViewById(R.id.rlvCallRecord);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rlvCallRecord.setLayoutManager(layoutManager);
        // Draws divider lines between rows.
        rlvCallRecord.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        callRecordAdapter = new CallRecordAdapter();
        rlvCallRecord.setAdapter(callRecordAdapter);
    }

    private void initData() {
        // Asks CallRecordOpt for at most 50 records. The stream is tied to the activity's destroy
        // lifecycle through BaseActivity's bindToDestroy. The query runs on the database
        // scheduler, and the result comes back on the main thread because the adapter touches
        // views.
        CallRecordOpt.findByDescLimit(50)
                .compose(CallRecordActivity.this.<List<CallRecord>>bindToDestroy())
                .subscribeOn(subscribeOnDb())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<CallRecord>>() {
                               @Override
                               public void accept(List<CallRecord> records) throws Exception {
                                   // Replaces the adapter's rows and redraws them all. An empty
                                   // result leaves the list blank.
                                   callRecordAdapter.setData(records);
                                   callRecordAdapter.notifyDataSetChanged();
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                ToastUtils.show("加载失败：" + throwable.getMessage());
                            }
                        });
    }
}
