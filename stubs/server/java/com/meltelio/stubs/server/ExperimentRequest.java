// Stand-in for the app's back end, written for this project: one experiments request as the
// stand-in records it from android/v3/experiments.
package com.meltelio.stubs.server;

/**
 * Who asked for experiments and why: the request_trigger (app_upgraded, user_action), or null for
 * the daily fetch that sends none.
 */
public final class ExperimentRequest {
    public final String pid;
    public final String trigger;
    public final long receivedMillis;

    ExperimentRequest(String pid, String trigger, long receivedMillis) {
        this.pid = pid;
        this.trigger = trigger;
        this.receivedMillis = receivedMillis;
    }

    @Override
    public String toString() {
        return "ExperimentRequest{pid=" + pid + ", trigger=" + trigger + "}";
    }
}
