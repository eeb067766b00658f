package com.meltelio.android.common.client.event;

import java.util.List;

/**
 * Implementations throw on failure and do not retry; retrying is the caller's job.
 */
public interface EventNotifier {

    /**
     * Dispatches the given events.
     * @throws Exception if there was a failure. The caller is responsible for retries.
     */
    public void notifyEvents(List<Event> events) throws Exception;
}
