/*
 * Builds Event objects stamped with this device's telephony id and an id drawn from the injected
 * repository, so callers give only the type and optional extras.
 */
package com.meltelio.android.common.client.event;

import android.content.Context;

import com.google.common.base.Optional;
import com.meltelio.android.common.utils.AndroidUtils;

import java.util.Map;

/**
 * Abstracts the generation of event_ids and other fields.
 */
public class EventFactory {

    private EventFactoryRepositoryInterface m_repository;
    private String udid;

    public EventFactory(Context context, EventFactoryRepositoryInterface repository) {
        udid = AndroidUtils.getTelephonyDeviceId(context);
        m_repository = repository;
    }

    public Event createEvent(Event.EventType eventType, Optional<? extends Map<String, ? extends Object>> extras) {
        // Each call takes a fresh id from the repository, so ids are only as unique as the
        // repository makes them.
        return new Event(eventType, m_repository.getNextEventId(), udid, extras);
    }

    public Event createEvent(Event.EventType eventType) {
        return createEvent(eventType, Optional.<Map<String, Object>> absent());
    }
}
