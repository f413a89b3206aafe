/*
 * Tracks open PlatformWebActivity pages in the order they were pushed; remove drops the first
 * equal entry. containsPagePath checks each page's current main URL with
 * PlatformConfig.compareUrlAbsolutePath. It returns true at the first match and false when the
 * stack is empty.
 */
package com.oblafen.zwsh.web;

import com.oblafen.base.constant.PlatformConfig;
import com.oblafen.zwsh.activity.PlatformWebActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 已打开的 PlatformWebActivity 页面栈：链接指向栈中某页的地址时，由该页面接着显示
 */
public class WebViewActivityStack {

    private final List<PlatformWebActivity> activities = new ArrayList<>();

    public void push(PlatformWebActivity activity) {
        activities.add(activity);
    }

    public void remove(PlatformWebActivity activity) {
        activities.remove(activity);
    }

    /**
     * url 去掉参数后的路径是否与栈中某页的主地址相同
     */
    public boolean containsPagePath(String url) {
        for (PlatformWebActivity activity : activities) {
            if (PlatformConfig.compareUrlAbsolutePath(url, activity.getCurrentPageMainUrl()))
                return true;
        }
        return false;
    }
}
