// Small stand-in for the internal event library (com.meltelio.marauder), written for this
// project from the project's own calls. It holds one event and gives its JSON form; sending is
// done by the project's MeltelioMarauderClient.
package com.meltelio.marauder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event for the event back end: a name, a wall-clock time in epoch milliseconds and a map of
 * extras.
 */
public class MarauderEvent {

    private final String name;
    private final long timestamp;
    private final Map<String, ?> extra;

    /**
     * A null extra is kept as an empty map.
     */
    public MarauderEvent(String name, long timestamp, Map<String, ?> extra) {
        this.name = name;
        this.timestamp = timestamp;
        this.extra = extra == null ? Collections.<String, Object>emptyMap() : extra;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, ?> getExtra() {
        return extra;
    }

    /**
     * Whether this event only records that an experiment was seen.
     */
    public boolean isExperimentEvent() {
        return false;
    }

    /**
     * The event as a map ready for a JSON encoder, in this key order:
     * {"name": name, "time": epoch ms, "extra": {...}, "experiment": false|true}.
     */
    public Map<String, Object> toJsonMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("name", name);
        map.put("time", timestamp);
        map.put("extra", extra);
        map.put("experiment", isExperimentEvent());
        return map;
    }

    @Override
    public String toString() {
        return "MarauderEvent" + toJsonMap();
    }
}
