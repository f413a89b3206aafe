/*
 * Feedback screen that lists the user's earlier feedback and lets them submit new text. Every
 * onResume calls initData, which fetches the list through HttpManager.userFeedbackList, parses it
 * with FeedbackListResp.formatJson and passes it to refresh, which rewrites mList in place. mList
 * is the same list the FeedBackAdapter was built with, so the adapter sees each update after
 * notifyDataSetChanged. A tapped row opens MyIdeaActivity with that row's number, time and
 * content. A successful submitSuggest clears the input and calls initData again, so the new entry
 * appears without leaving the screen.
 */
package com.oblafen.zwsh.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.oblafen.PhoneLogger;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.responsedata.FeedbackListResp;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.view.BaseEditText;
import com.oblafen.base.view.LoadingView;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.activity.adapter.FeedBackAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends ParentActivity {
    private LoadingView loadingView;
    private ListView lvFeedbackList;
    private BaseEditText etSuggestText;
    private Button btnSubmit;
    private FeedBackAdapter feedBackAdapter;
    /**
     * Created in the constructor so that it exists before initView hands it to the adapter. Later
     * code only mutates this list and never replaces it, so the adapter keeps pointing at it.
     */
    private List<FeedbackListResp.Bean> mList;
    /**
     * Tracks only the list request, so that a newer load can cancel an older one.
     */
    private Disposable feedbackDisposable;

    public FeedbackActivity() {
        mList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        initView();
        initClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate refreshes the list every time the screen returns
        // to the foreground, such as after viewing an item's detail.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses any progress dialog and stops loadingView so that neither is left running
        // after the activity is destroyed.
        cancelProgressDialog();
        loadingView.stop();
    }

    private void initClick() {
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = etSuggestText.getTextTrim();
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.show("请输入内容");
                    return;
                }
                submitSuggest(content);
            }
        });
    }

    private void initView() {
        setToolbarView(findViewById(R.id.toolbarView));
        updateToolbarTitle("意见反馈");
        loadingView = findViewById(R.id.loadingView);
        lvFeedbackList = findViewById(R.id.lvFeedbackList);
        etSuggestText = findViewById(R.id.etSuggestText);
        btnSubmit = findViewById(R.id.btnSubmit);

        feedBackAdapter = new FeedBackAdapter(this, R.layout.feedlist_item, mList);
        lvFeedbackList.setAdapter(feedBackAdapter);
        lvFeedbackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the list is empty.
                if (mList.isEmpty()) {
                    return;
                }
                getListDetail(position);
            }
        });
    }

    /**
     * 跳转意见反馈界面
     */
    private void getListDetail(int position) {
        // Rejects any position outside mList, so a stale index never reaches get().
        if (position < 0 || position >= mList.size()) {
            return;
        }

        FeedbackListResp.Bean bean = mList.get(position);
        PhoneLogger.i("getListDetail:" + bean.toString());

        MyIdeaActivity.startMyIdea(this, bean.getFeedbackno(), bean.getAddtime(), bean.getContent());

    }

    private void initData() {
        // Cancels a still-running load first, so only the latest response reaches refresh.
        if (feedbackDisposable != null && !feedbackDisposable.isDisposed()) {
            feedbackDisposable.dispose();
        }

        loadingView.setVisibility(View.VISIBLE);
        feedbackDisposable = HttpManager.userFeedbackList()
                .compose(bindToDestroy())
                .subscribeOn(SchedulersProvider.subscribeOnHttp())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // The view is changed through runOnUiThread, and only while the activity
                        // is neither finishing nor destroyed.
                        if (!isFinishing() && !isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }).subscribe(new Consumer<HttpResponse<String>>() {
                    @Override
                    public void accept(HttpResponse<String> response) throws Exception {
                        // A failed response or a missing payload shows the server message and
                        // leaves the current list unchanged.
                        if (!response.isSucceed() || response.getData() == null) {
                            ToastUtils.show(response.getMessage());
                            return;
                        }
                        FeedbackListResp resp = FeedbackListResp.formatJson(response.getData());
                        refresh(resp);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        HttpError httpError = HttpError.handlException(throwable);
                        ToastUtils.show(httpError.getErrorMessage());
                    }
                });
    }

    private void submitSuggest(final String msg) {
        // The button stays disabled until doFinally re-enables it, which blocks repeat submissions
        // while the request runs.
        btnSubmit.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);
        HttpManager.userFeedback(msg)
                .compose(bindToDestroy())
                .subscribeOn(subscribeOnHttp())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (!isFinishing() && !isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setVisibility(View.GONE);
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
                        } else {
                            ToastUtils.show("提交成功");
                            // Clears the field only if it still holds the submitted text, so
                            // anything typed while the request ran is kept.
                            if (etSuggestText.getTextTrim().equals(msg)) {
                                etSuggestText.setText("");
                            }
                            // Reloads the list so that the new feedback is shown.
                            initData();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        HttpError httpError = HttpError.handlException(throwable);
                        ToastUtils.show(httpError.getErrorMessage());
                    }
                });
    }

    public void refresh(FeedbackListResp resp) {
        // A null or empty item list returns early, so the items already shown stay on screen
        // rather than being cleared.
        if (resp.getItem() == null || resp.getItem().isEmpty()) {
            return;
        }

        mList.clear();
        mList.addAll(resp.getItem());
        feedBackAdapter.notifyDataSetChanged();
    }
}
