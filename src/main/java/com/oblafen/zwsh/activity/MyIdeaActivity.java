/*
 * Shows one feedback entry and lets the user post a follow-up. The entry is identified by the
 * feedback number in the launch extras and shown with its time and text, above the replies loaded
 * for it. startMyIdea packs the three extras that obtainIntentValue reads. initData fetches the
 * replies off the main thread and passes the parsed result to refresh, which refills mList, the
 * same list the adapter reads. A successful submitSuggest calls initData again, which first
 * disposes any load still pending, so only the newest request can update the list.
 */
package com.oblafen.zwsh.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.responsedata.FeedbackDetailListResp;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.view.BaseEditText;
import com.oblafen.base.view.LoadingView;
import com.oblafen.base.view.ToolbarView;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.activity.adapter.FeedBackDetailAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * 功    能：我的意见
 */
public class MyIdeaActivity extends ParentActivity {
    private TextView tvAddTime, tvContentText;
    private String addTime, content;
    private String feedbackno;
    private FeedBackDetailAdapter feedBackAdapter;
    private LoadingView loadingView;
    private ListView lvFeedbackList;
    private BaseEditText etSuggestText;
    private Button btnSubmit;
    /**
     * The adapter is built on this exact list object in initView; refresh changes it in place and
     * then notifies, so the list must not be replaced by a new one.
     */
    private List<FeedbackDetailListResp.Bean> mList = new ArrayList<>();
    /**
     * Handle of the latest reply-list request, kept so initData can dispose an unfinished one
     * before it starts another.
     */
    private Disposable getDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first because every later step looks up views in it; obtainIntentValue
        // must then run before initView, which copies addTime and content into the text views.
        setContentView(R.layout.activity_idea);
        //初始化值
        obtainIntentValue();
        //初始化View必须在initData之前
        initView();
        //初始化点击事件的监听
        initClick();
        //加载数据
        initData(feedbackno);

    }

    /**
     * Reads the three strings under the keys startMyIdea writes. Missing extras, or a feedback
     * number that is null or "", show a toast and finish the page.
     */
    private void obtainIntentValue() {
        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            ToastUtils.show("获取信息失败");
            finish();
            return;
        }

        feedbackno = extras.getString("feedbackno");
        addTime = extras.getString("addTime");
        content = extras.getString("content");
        if (TextUtils.isEmpty(feedbackno)) {
            ToastUtils.show("编号为空");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelProgressDialog();
        //隐藏Loading
        loadingView.stop();
    }

    private void initClick() {
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local content is the typed reply and shadows the field that holds the
                // original feedback text. Input made only of spaces trims to "" and is refused
                // with a toast.
                final String content = etSuggestText.getTextTrim();
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.show("请输入内容");
                    return;
                }
                submitSuggest(feedbackno, content);
            }
        });
    }

    private void initView() {
        ToolbarView toolbarView = findViewById(R.id.toolbarView);
        setToolbarView(toolbarView);
        updateToolbarTitle("我的建议");

        tvAddTime = findViewById(R.id.tvAddTime);
        tvAddTime.setText(addTime);

        tvContentText = findViewById(R.id.tvContentText);
        tvContentText.setText(content);

        loadingView = findViewById(R.id.loadingView);
        lvFeedbackList = findViewById(R.id.lvFeedbackList);
        etSuggestText = findViewById(R.id.etSuggestText);
        btnSubmit = findViewById(R.id.btnSubmit);

        // Each Bean is rendered with feeddetail_item straight from mList, so changes appear only
        // after notifyDataSetChanged in refresh.
        feedBackAdapter = new FeedBackDetailAdapter(this, R.layout.feeddetail_item, mList);
        lvFeedbackList.setAdapter(feedBackAdapter);

        lvFeedbackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mList.isEmpty()) {
                    return;
                }
                getListDetail(position);
            }
        });

    }

    /**
     * 获取建议详情
     */
    private void getListDetail(int pos) {
        if (pos >= 0 && pos < mList.size()) {
            FeedbackDetailListResp.Bean bean = mList.get(pos);
        }
    }

    private void initData(String feedbackno) {
        //显示Loading
        loadingView.setVisibility(View.VISIBLE);
        // Disposing an unfinished load first means a reload started after a submit replaces the
        // earlier request, instead of letting two responses race to refill the list.
        if (getDisposable != null && !getDisposable.isDisposed()) {
            getDisposable.dispose();
        }
        // The request runs on the scheduler from subscribeOnHttp and results arrive on the main
        // thread, so the callbacks below can touch views directly.
        getDisposable = HttpManager.feedbackDetailList(feedbackno).compose(this.<HttpResponse<String>>bindToDestroy())
                .subscribeOn(subscribeOnHttp())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // doFinally fires after success, error or disposal. The check skips the
                        // view change once the page is closing, and runOnUiThread keeps it on the
                        // main thread whichever thread ends the stream.
                        if (!isFinishing() && !isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //执行完成之后，隐藏Loading
                                    loadingView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }).subscribe(new Consumer<HttpResponse<String>>() {
                    @Override
                    public void accept(HttpResponse<String> response) throws Exception {
                        // A failed response, or one with null data, only shows the server message;
                        // the list keeps its current rows.
                        if (!response.isSucceed() || response.getData() == null) {
                            ToastUtils.show(response.getMessage());
                            return;
                        }

                        FeedbackDetailListResp listResp = FeedbackDetailListResp.formatJson(response.getData());
                        refresh(listResp);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.show(HttpError.handlException(throwable).getErrorMessage());
                    }
                });
    }

    private void submitSuggest(final String feedbackno, final String content) {
        //完成按钮不可点击（在此期间不能重复点击完成）
        btnSubmit.setEnabled(false);
        //显示Loading
        loadingView.setVisibility(View.VISIBLE);

        HttpManager.addBackInfo(feedbackno, content)
                .compose(this.<HttpResponse<String>>bindToDestroy())
                .subscribeOn(subscribeOnHttp())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (!isFinishing() && !isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //执行完成之后，隐藏Loading
                                    loadingView.setVisibility(View.GONE);
                                    // Restoring the button here rather than in the two callbacks
                                    // covers success, error and disposal alike.
                                    btnSubmit.setEnabled(true);
                                }
                            });
                        }
                    }
                })
                .subscribe(new Consumer<HttpResponse<String>>() {
                    @Override
                    public void accept(HttpResponse<String> response) throws Exception {
                        if (!response.isSucceed()) {
                            ToastUtils.show(response.getMessage());
                            return;
                        }
                        // After a successful post the reply list is reloaded so the new entry
                        // appears; a failure leaves both the list and the typed text as they were.
                        ToastUtils.show("提交成功");
                        //只有在请求的过程中没有修改内容，才清空输入框中的内容
                        if (etSuggestText.getTextTrim().equals(content)) {
                            etSuggestText.setText("");
                        }
                        //刷新建议
                        initData(feedbackno);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.show(HttpError.handlException(throwable).getErrorMessage());
                    }
                });
    }

    /**
     * 刷新数据
     */
    public void refresh(FeedbackDetailListResp data) {
        // Only a non-empty item list replaces the rows: if 3 replies are shown and a reload
        // returns 0 items, the 3 stay on screen.
        if (data.getItem() != null && !data.getItem().isEmpty()) {
            mList.clear();
            mList.addAll(data.getItem());
            feedBackAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The keys must match those read in obtainIntentValue. A mismatch on feedbackno makes the page
     * toast and finish, while the other two would just show as empty text.
     */
    public static void startMyIdea(Context context, String feedbackno, String addTime, String content) {
        Intent intent = new Intent(context, MyIdeaActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("feedbackno", feedbackno);
        bundle.putString("addTime", addTime);
        bundle.putString("content", content);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
