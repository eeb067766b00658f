/*
 * Sends queued events through a MeltelioMarauderClient, turning each Event into a MarauderEvent
 * named after its type, timed by its creation instant and carrying its id plus extras as
 * attributes; exceptions from sendEvents are not caught and reach the caller.
 */
package com.meltelio.android.common.client.event;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.meltelio.android.common.client.MeltelioMarauderClient;
import com.meltelio.marauder.MarauderEvent;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class MarauderEventNotifier implements EventNotifier {

    private final MeltelioMarauderClient marauderClient;

    @Inject
    public MarauderEventNotifier(MeltelioMarauderClient.Factory marauderClientFactory) {
        this.marauderClient = marauderClientFactory.create(null);
    }

    @Override
    public void notifyEvents(List<Event> events) throws Exception {
        marauderClient.sendEvents(convertToMarauderEventsList(marauderClient, events));
    }

    private static List<MarauderEvent> convertToMarauderEventsList(MeltelioMarauderClient marauderClient, List<Event> events) {
        List<MarauderEvent> marauderEvents = Lists.newArrayList();
        // Output keeps input order, one MarauderEvent per Event, and all of them go out in a
        // single sendEvents call.
        for (Event event : events) {
            marauderEvents.add(convertToMarauderEvent(marauderClient, event));
        }
        return marauderEvents;
    }
    
    private static MarauderEvent convertToMarauderEvent(MeltelioMarauderClient marauderClient, Event event) {
        // The name is the enum constant's name, such as "UserPing". ImmutableMap.Builder rejects
        // duplicate keys, so build throws if extras also holds "id".
        return marauderClient.createMarauderEvent(event.type.toString(),
                event.instant,
                ImmutableMap.<String, Object> builder().put("id", event.id).putAll((Map<String,Object>)event.extras).build());
    }
}
