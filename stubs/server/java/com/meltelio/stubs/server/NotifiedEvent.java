// Stand-in for the app's back end, written for this project: one event as the stand-in stores it
// from app/v2/notify_events (roaming started and stopped).
package com.meltelio.stubs.server;

import java.util.Collections;
import java.util.Map;

/**
 * A device event from notify_events: its type number (5 roaming started, 6 roaming stopped), the
 * id the device gave it, its time in epoch seconds, the device's udid and extras.
 */
public final class NotifiedEvent {
    public static final int ROAMING_STARTED = 5;
    public static final int ROAMING_STOPPED = 6;

    public final String pid;
    public final int type;
    public final int id;
    public final long eventTimeSeconds;
    public final String udid;
    public final Map<String, Object> extras;

    NotifiedEvent(String pid, int type, int id, long eventTimeSeconds, String udid,
                  Map<String, Object> extras) {
        this.pid = pid;
        this.type = type;
        this.id = id;
        this.eventTimeSeconds = eventTimeSeconds;
        this.udid = udid;
        this.extras = Collections.unmodifiableMap(extras);
    }

    public boolean isRoamingStarted() {
        return type == ROAMING_STARTED;
    }

    public boolean isRoamingStopped() {
        return type == ROAMING_STOPPED;
    }

    /**
     * The same event sent again (the app resends a whole batch when an answer is lost).
     */
    boolean sameAs(NotifiedEvent other) {
        return pid.equals(other.pid) && type == other.type && id == other.id
                && eventTimeSeconds == other.eventTimeSeconds;
    }

    @Override
    public String toString() {
        return "NotifiedEvent{pid=" + pid + ", type=" + type + ", id=" + id + ", time="
                + eventTimeSeconds + ", udid=" + udid + ", extras=" + extras + "}";
    }
}
