// Stand-in for the app's back end, written for this project: one configuration change as the
// stand-in stores it from android/v3/config_change.
package com.meltelio.stubs.server;

/**
 * A setting the app reported ({"key", "value"}), for one pid. The value is a plain Java value as
 * Gson reads it: Boolean, String, Double, or a map for an object.
 */
public final class ConfigChange {
    public final String pid;
    public final String key;
    public final Object value;
    public final long receivedMillis;

    ConfigChange(String pid, String key, Object value, long receivedMillis) {
        this.pid = pid;
        this.key = key;
        this.value = value;
        this.receivedMillis = receivedMillis;
    }

    @Override
    public String toString() {
        return "ConfigChange{pid=" + pid + ", " + key + "=" + value + "}";
    }
}
