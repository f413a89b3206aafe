package com.oblafen.base.log;

/**
 * Category of a log entry, written as the tag column of the log files.
 */
public enum LogType {
    Login, Call, QbSdk, WebView, WebJs, Other
}
