// Plain stand-in for the Peergine LiveMulti SDK's video views (the SDK is not served): Get returns a plain
// SurfaceView per view id, made with the Context the render was initialised with; each Initialize starts anew.
package com.peergine.android.livemulti;

import android.content.Context;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

public class pgLibLiveMultiView {

    static Context context;
    static final Map<String, SurfaceView> views = new HashMap<>();

    /**
     * null before a render was initialised.
     */
    public static synchronized SurfaceView Get(String sViewID) {
        SurfaceView view = views.get(sViewID);
        if (view == null && context != null) {
            view = new SurfaceView(context);
            views.put(sViewID, view);
        }
        return view;
    }

    public static synchronized void Release(SurfaceView view) {
        views.values().remove(view);
    }
}
