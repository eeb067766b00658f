package com.meltelio.android.common.client.event;

import android.content.Context;

import com.meltelio.android.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * This class represents a queue of pending events waiting to be pushed to the
 * server.
 */
public class EventNotificationActiveQueue implements Runnable {

    private final List<Event> events = new ArrayList<Event>();
    private final Object moreEvents = new Object();

    private EventNotifier eventNotifier;

    private static EventNotificationActiveQueue instance = null;

    /**
     * Lazily creates one shared queue backed by WebApiEventNotifier; the context of the first call
     * is the one kept.
     */
    public synchronized static EventNotificationActiveQueue getInstance(Context context) {
        if (null == instance) {
            instance = new EventNotificationActiveQueue(new WebApiEventNotifier(context));
        }
        return instance;
    }

    @Inject
    public EventNotificationActiveQueue(EventNotifier eventNotifier) {
        this.eventNotifier = eventNotifier;
    }

    public void addEvent(Event event) {
        synchronized (this) {
            events.add(event);
        }
        Logger.i("Event added.");
        // Wakes the worker, whether it is waiting for new events or sleeping after a failed send.
        synchronized (moreEvents) {
            moreEvents.notify();
        }
        Logger.i("Signalled.");
    }

    /**
     * Never returns, so it needs a thread of its own.
     */
    public void run() {
        while (true) {
            waitForNewEvents();
            sendEventsUntilSuccess();
        }
    }

    private void waitForNewEvents() {
        try {
            Logger.i("Waiting for new events...");
            synchronized (moreEvents) {
                // Events added before the worker got here are sent at once, not after the next one.
                boolean noEvents;
                synchronized (this) {
                    noEvents = events.isEmpty();
                }
                if (noEvents) {
                    moreEvents.wait();
                }
            }
        } catch (InterruptedException e) {
            Logger.e(e);
            // continue
        }
    }

    private void sendEventsUntilSuccess() {
        boolean sentSuccessfully = false;
        List<Event> eventsToSend = new ArrayList<Event>();
        while (!sentSuccessfully) {
            try {
                // Don't hold locks while sending stuff to the server!!
                // A copy of the whole list goes out on every attempt, so events added during a
                // retry wait are sent with the next try, and none is added to the list being sent.
                synchronized (this) {
                    eventsToSend = new ArrayList<Event>(events);
                }
                Logger.i("Notifying servers on " + eventsToSend.size() + " events");
                eventNotifier.notifyEvents(eventsToSend);
                Logger.i("Success!");
                sentSuccessfully = true;
            } catch (Exception e) {
                Logger.e(e);
            }
            if (!sentSuccessfully) {
                try {
                    Logger.i("Failure! Sleeping...");
                    synchronized (moreEvents) {
                        // retry after 5 minutes or on a new event
                        moreEvents.wait(5 * 60 * 1000);
                    }
                } catch (InterruptedException e) {
                    Logger.e(e);
                    // continue
                }
            }
        }
        // Removed only after a successful send; until the notifier stops throwing, every pending
        // event is kept and resent. Events are only appended, so the sent ones are the first ones;
        // those added during the last send stay for the next round.
        synchronized (this) {
            events.subList(0, eventsToSend.size()).clear();
        }
    }
}
