/*
 * Feeds feedback entries to a ListView. getView reuses the recycled row when one is given, or else
 * inflates the layout id passed to the constructor. It then writes the content and add time of the
 * item at that position into the row's two TextViews.
 */
package com.oblafen.zwsh.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblafen.base.http.responsedata.FeedbackListResp;
import com.oblafen.zwsh.R;

import java.util.List;

/**
 * 意见反馈列表：每行显示内容和提交时间。直接使用传入的列表，列表改动后调用notifyDataSetChanged
 */
public class FeedBackAdapter extends ArrayAdapter<FeedbackListResp.Bean> {
    /**
     * Kept for getView's own inflation, because the overridden getView never calls the superclass
     * version that would use the id stored by ArrayAdapter.
     */
    private final int resource;

    public FeedBackAdapter(Context context, int resource, List<FeedbackListResp.Bean> list) {
        super(context, resource, list);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row still shows an older item's text until the two setText calls below
        // overwrite it.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        FeedbackListResp.Bean bean = getItem(position);
        ((TextView) view.findViewById(R.id.tvItemContent)).setText(bean.getContent());
        ((TextView) view.findViewById(R.id.tvItemTime)).setText(bean.getAddtime());
        return view;
    }
}
