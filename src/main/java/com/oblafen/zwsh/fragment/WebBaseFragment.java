/*
 * Abstract BaseFragment subclass that adds only a private tag combining WebActivity's name and
 * this instance's hashCode.
 */
package com.oblafen.zwsh.fragment;

import com.oblafen.base.fragment.BaseFragment;
import com.oblafen.zwsh.activity.WebActivity;

public abstract class WebBaseFragment extends BaseFragment {
    private final String TAG = WebActivity.class.getSimpleName() + "（hashCode:" + hashCode() + "）";

}
