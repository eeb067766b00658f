// Stand-in for the app's back end, written for this project: one device as the stand-in stores it
// when it registers (android/v3/register).
package com.meltelio.stubs.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * A registered device, known by the public id (pid) it chose. The friendly name is the one the
 * server gave it; specs are the "device_specs" of its last registration and params the query
 * parameters of that request (carrier, udid, timezone_name, installer...).
 */
public final class Device {
    public final String pid;
    public final String secret;
    public final String friendlyName;
    private volatile Map<String, String> specs;
    private volatile Map<String, String> params;
    private volatile int registrationCount;
    private volatile long lastRegistrationMillis;

    Device(String pid, String secret, String friendlyName) {
        this.pid = pid;
        this.secret = secret;
        this.friendlyName = friendlyName;
        this.specs = Collections.emptyMap();
        this.params = Collections.emptyMap();
    }

    /**
     * Records one more registration with these specs and query parameters.
     */
    void registered(Map<String, String> specs, Map<String, String> params, long timeMillis) {
        this.specs = Collections.unmodifiableMap(new LinkedHashMap<String, String>(specs));
        this.params = Collections.unmodifiableMap(new LinkedHashMap<String, String>(params));
        this.lastRegistrationMillis = timeMillis;
        registrationCount++;
    }

    public Map<String, String> getSpecs() {
        return specs;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public int getRegistrationCount() {
        return registrationCount;
    }

    public long getLastRegistrationMillis() {
        return lastRegistrationMillis;
    }

    /**
     * The device's time zone as it registered it (timezone_name), else the server's; savings are
     * filed under the device's days.
     */
    public TimeZone getTimeZone() {
        String name = params.get("timezone_name");
        return name == null ? TimeZone.getDefault() : TimeZone.getTimeZone(name);
    }

    @Override
    public String toString() {
        return "Device{pid=" + pid + ", friendlyName=" + friendlyName + ", registrations="
                + registrationCount + "}";
    }
}
