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
                moreEvents.wait();
            }
        } catch (InterruptedException e) {
            Logger.e(e);
            // continue
        }
    }

    private void sendEventsUntilSuccess() {
        boolean sentSuccessfully = false;
        while (!sentSuccessfully) {
            try {
                // Don't hold locks while sending stuff to the server!!
                Logger.i("Notifying servers on " + events.size() + " events");
                // The whole list goes out on every attempt, so events added during a retry wait
                // are sent with the next try.
                eventNotifier.notifyEvents(events);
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
        // Cleared only after a successful send; until the notifier stops throwing, every pending
        // event is kept and resent.
        synchronized (this) {
            events.clear();
        }
    }
}
