package com.meltelio.android.common.utils;

/**
 * Something that blocks the calling thread for a while, such as the pause between retries.
 */
public interface Sleeper {
    void sleep();
}
