// Stand-in for the app's back end, written for this project: the experiments it runs and which
// group each device is in, answered at android/v3/experiments.
package com.meltelio.stubs.server;

import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Experiments by name, each with groups that carry string parameters. A device is put in one group
 * of each experiment, always the same one: the group is picked from a hash of its pid and the
 * experiment name. The answer for a device is an object keyed by experiment name whose values hold
 * the app's QEExperiment fields.
 */
public final class ExperimentCatalog {
    /**
     * Every parameter value is sent as a string with this type.
     */
    public static final int STRING_PARAM_TYPE = 0;
    private static final int EXPOSURE_TTL_SECONDS = 24 * 60 * 60;

    private static final class Experiment {
        final Map<String, Map<String, String>> paramsByGroup;
        final long createdMillis;

        Experiment(Map<String, Map<String, String>> paramsByGroup, long createdMillis) {
            this.paramsByGroup = paramsByGroup;
            this.createdMillis = createdMillis;
        }
    }

    private final Map<String, Experiment> experiments = new LinkedHashMap<String, Experiment>();

    /**
     * Adds or replaces an experiment. Groups keep their order; at least one is needed.
     */
    public synchronized void add(String name, Map<String, Map<String, String>> paramsByGroup) {
        if (paramsByGroup.isEmpty()) {
            throw new IllegalArgumentException("an experiment needs a group: " + name);
        }
        Map<String, Map<String, String>> copy = new LinkedHashMap<String, Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> group : paramsByGroup.entrySet()) {
            copy.put(group.getKey(), Collections.unmodifiableMap(
                    new LinkedHashMap<String, String>(group.getValue())));
        }
        experiments.put(name, new Experiment(copy, System.currentTimeMillis()));
    }

    public synchronized void remove(String name) {
        experiments.remove(name);
    }

    /**
     * The group the device with this pid is in, or null when there is no such experiment.
     */
    public synchronized String groupOf(String pid, String name) {
        Experiment experiment = experiments.get(name);
        if (experiment == null) {
            return null;
        }
        byte[] hash = hash(pid, name);
        int bucket = ((hash[0] & 0xff) << 8 | (hash[1] & 0xff)) % experiment.paramsByGroup.size();
        int i = 0;
        for (String group : experiment.paramsByGroup.keySet()) {
            if (i++ == bucket) {
                return group;
            }
        }
        throw new AssertionError();
    }

    /**
     * {name: {"experiment_name", "unit_id", "group", "in_experiment", "in_deploy_group",
     * "should_log", "time", "exposure_ttl", "hash", "params": {key: {"type", "value"}}}, ...}
     */
    public synchronized JsonObject experimentsFor(String pid) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, Experiment> entry : experiments.entrySet()) {
            String name = entry.getKey();
            String group = groupOf(pid, name);
            JsonObject params = new JsonObject();
            for (Map.Entry<String, String> param : entry.getValue().paramsByGroup.get(group).entrySet()) {
                JsonObject value = new JsonObject();
                value.addProperty("type", STRING_PARAM_TYPE);
                value.addProperty("value", param.getValue());
                params.add(param.getKey(), value);
            }
            JsonObject experiment = new JsonObject();
            experiment.addProperty("experiment_name", name);
            experiment.addProperty("unit_id", pid);
            experiment.addProperty("group", group);
            experiment.addProperty("in_experiment", true);
            experiment.addProperty("in_deploy_group", true);
            experiment.addProperty("should_log", true);
            experiment.addProperty("time", entry.getValue().createdMillis);
            experiment.addProperty("exposure_ttl", EXPOSURE_TTL_SECONDS);
            experiment.addProperty("hash", hex(hash(pid, name)));
            experiment.add("params", params);
            result.add(name, experiment);
        }
        return result;
    }

    private static byte[] hash(String pid, String name) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest((pid + "/" + name).getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(String.format("%02x", bytes[i]));
        }
        return sb.toString();
    }
}
