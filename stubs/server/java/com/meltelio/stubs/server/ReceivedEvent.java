// Stand-in for the app's back end, written for this project: one event as the stand-in stores it
// from android/v3/marauder_events (user pings, eager events, experiment exposures, table rows).
package com.meltelio.stubs.server;

import java.util.Collections;
import java.util.Map;

/**
 * An event the app sent to the event endpoint: the pid of the request, the app name of the batch,
 * and the event's name, time (epoch ms), extras and experiment flag. Extras are plain Java values
 * as Gson reads them (numbers as Double, objects as maps, arrays as lists).
 */
public final class ReceivedEvent {
    public final String pid;
    public final String app;
    public final String name;
    public final long timeMillis;
    public final Map<String, Object> extra;
    public final boolean experiment;

    ReceivedEvent(String pid, String app, String name, long timeMillis, Map<String, Object> extra,
                  boolean experiment) {
        this.pid = pid;
        this.app = app;
        this.name = name;
        this.timeMillis = timeMillis;
        this.extra = Collections.unmodifiableMap(extra);
        this.experiment = experiment;
    }

    @Override
    public String toString() {
        return "ReceivedEvent{pid=" + pid + ", app=" + app + ", name=" + name + ", time="
                + timeMillis + ", extra=" + extra + ", experiment=" + experiment + "}";
    }
}
