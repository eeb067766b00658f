package com.meltelio.android.common;

import com.google.common.base.Function;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Helpers for Guava futures.
 */
public class FutureUtils {

    private FutureUtils() {
    }

    /**
     * Wraps the future so that checkedGet throws IOException. An IOException thrown by the task
     * comes out as is; any other failure, interruption or cancellation is wrapped in a new
     * IOException.
     */
    public static <V> CheckedFuture<V, IOException> withCheckedIOException(ListenableFuture<V> future) {
        return Futures.makeChecked(future, new Function<Exception, IOException>() {
            @Override
            public IOException apply(Exception e) {
                Throwable cause = (e instanceof ExecutionException && e.getCause() != null)
                        ? e.getCause() : e;
                if (cause instanceof IOException) {
                    return (IOException) cause;
                }
                return new IOException(cause);
            }
        });
    }
}
