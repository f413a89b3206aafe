/*
 * Feeds the replies to one feedback entry to a ListView. getView reuses the recycled row when one
 * is given, or else inflates the layout id passed to the constructor. It then fills content and
 * add time from the reply at that position.
 */
package com.oblafen.zwsh.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblafen.base.http.responsedata.FeedbackDetailListResp;
import com.oblafen.zwsh.R;

import java.util.List;

/**
 * 一条意见反馈的回复列表：每行显示回复内容和时间。直接使用传入的列表，列表改动后调用notifyDataSetChanged
 */
public class FeedBackDetailAdapter extends ArrayAdapter<FeedbackDetailListResp.Bean> {
    /**
     * Kept for getView's own inflation, because the overridden getView never calls ArrayAdapter's
     * version that would use its stored id.
     */
    private final int resource;

    public FeedBackDetailAdapter(Context context, int resource, List<FeedbackDetailListResp.Bean> list) {
        super(context, resource, list);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row keeps an older reply's text until the two setText calls below replace it.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        FeedbackDetailListResp.Bean bean = getItem(position);
        ((TextView) view.findViewById(R.id.tvItemContent)).setText(bean.getContent());
        ((TextView) view.findViewById(R.id.tvItemTime)).setText(bean.getAddtime());
        return view;
    }
}
