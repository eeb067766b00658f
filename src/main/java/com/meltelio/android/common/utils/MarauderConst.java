package com.meltelio.android.common.utils;

/**
 * What the event back end needs to know of the app: the name its events are filed under.
 */
public class MarauderConst {
    public final String appName;

    public MarauderConst(String appName) {
        this.appName = appName;
    }
}
