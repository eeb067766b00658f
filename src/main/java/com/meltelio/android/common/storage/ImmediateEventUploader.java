/*
 * Sends a named event with its extra data through the client on a background executor, and returns
 * a future that finishes when the send is done.
 */
package com.meltelio.android.common.storage;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.meltelio.android.common.client.MarauderClient;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.joda.time.Instant;

public class ImmediateEventUploader {

    @Inject
    public ImmediateEventUploader(
            ListeningExecutorService executorService,
            MarauderClient marauderClient) {
        this.executorService = executorService;
        this.marauderClient = marauderClient;
    }

    public ListenableFuture<Object> uploadEventImmediately(final String name, final Map<String, ?> extra)
    {
        // The time is read on the calling thread before the task is queued, so the event carries
        // the moment it was requested, not the moment the executor reaches it.
        final Instant timestamp = Instant.now();
        return executorService.submit(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                marauderClient.sendEvent(name, timestamp, extra);
                // The task has no result, so the future yields null; a failure in sendEvent shows
                // up through the future instead.
                return null;
            }
        });
    }

    private final ListeningExecutorService executorService;
    private final MarauderClient marauderClient;
}
