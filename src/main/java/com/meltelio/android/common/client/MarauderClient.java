package com.meltelio.android.common.client;

import com.google.common.collect.ImmutableList;
import com.meltelio.marauder.MarauderEvent;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

import org.joda.time.Instant;

/**
 * Sends single events to the event back end at once, to the endpoint MeltelioMarauderClient
 * chooses from the settings.
 */
public class MarauderClient {
    private final MeltelioMarauderClient.Factory marauderClientFactory;

    @Inject
    public MarauderClient(MeltelioMarauderClient.Factory marauderClientFactory) {
        this.marauderClientFactory = marauderClientFactory;
    }

    /**
     * Blocks until the server has answered; throws IOException on any answer but 200.
     */
    public void sendEvent(String name, Instant timestamp, Map<String, ?> extra) throws IOException {
        MeltelioMarauderClient client = marauderClientFactory.create(null);
        MarauderEvent event = client.createMarauderEvent(name, timestamp, extra);
        client.sendEvents(ImmutableList.of(event));
    }
}
