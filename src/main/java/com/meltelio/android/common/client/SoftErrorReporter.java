/*
 * Turns caught throwables into "meltelio_soft_error" events, tagged with an ErrorType value, and
 * sends them through the injected EagerEventer.
 */
package com.meltelio.android.common.client;

import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.storage.EagerEventer;

import javax.inject.Inject;

/**
 * Eagerly reports soft errors as events.
 */
public class SoftErrorReporter {
    /**
     * Types of eagerly reported soft errors.
     */
    public static enum ErrorType {
        MarauderUploadFailed,
        SystemTrafficMonitorFailed,
        ActiveCategoriesReportFailed,
    }
    private final EagerEventer eagerEventer;
    @Inject
    public SoftErrorReporter(EagerEventer eagerEventer) {
        this.eagerEventer = eagerEventer;
    }

    /*
     * Reports a soft error with an empty message.
     */
    public void reportSoftError(ErrorType errorType, Throwable t) {
        // Passes an empty message so that every event carries all four keys.
        reportSoftError(errorType, t, "");
    }
    public void reportSoftError(ErrorType errorType, Throwable t, String message) {
        // A null throwable or message throws NullPointerException, because t is dereferenced and
        // ImmutableMap rejects null values.
        eagerEventer.addEvent(
                "meltelio_soft_error",
                ImmutableMap.<String, Object>of(
                        "error_type", errorType,
                        "exception", t.toString(),
                        "stack_trace", Log.getStackTraceString(t),
                        "message", message
                )
        );
    }
}
