/*
 * Each method starts one way of picking content for a page's file input, given the accepted type,
 * and may throw. The chosen result goes back through the web view.
 */
package com.oblafen.base.view;

/**
 * 网页文件上传（input type=file）的选择方式监听。选择结果通过CustomWebView.fileChooserResult交回网页
 */
public interface WebFileChooseListener {
    void startImageChoose(CustomWebView view, String acceptType) throws Exception;

    void startTakePicture(CustomWebView view, String acceptType) throws Exception;

    void startFileChoose(CustomWebView view, String title, String acceptType) throws Exception;

    void startRecordAudio(CustomWebView view, String acceptType) throws Exception;

    void startRecordVideo(CustomWebView view, String acceptType) throws Exception;
}
