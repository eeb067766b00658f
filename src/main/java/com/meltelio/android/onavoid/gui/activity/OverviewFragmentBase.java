/*
 * Base fragment that logs an "overview_page" event with the time spent on the page. onResume
 * records a timestamp, and onPause, or a subclass such as OverviewFragment.changePeriod, calls
 * fireEvent, which joins subclass extras with the elapsed time, the anySavings flag and VPN
 * approval. Subclasses supply anySavings and may add extras through getExtraForEvent.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;

import java.util.Map;

import javax.inject.Inject;

public abstract class OverviewFragmentBase extends Fragment{
    @Inject Eventer eventer;

    /**
     * Set on every resume, so elapsed time always counts from the latest resume.
     */
    private long resumeTimestamp;

    @Override
    public void onResume() {
        super.onResume();
        resumeTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();
        fireEvent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state.
    }

    protected void fireEvent() {
        // For example, resuming at 1000 ms and pausing at 4500 ms logs 3500.
        long msInPage = System.currentTimeMillis() - resumeTimestamp;
        // ImmutableMap.Builder.build throws on duplicate keys, so subclass extras must not use
        // "time_spent_ms", "any_savings" or "vpn_approved".
        eventer.addEvent("overview_page",
                ImmutableMap.<String, Object>builder()
                        .putAll(getExtraForEvent())
                        .putAll(ImmutableMap.of("time_spent_ms", msInPage,
                                "any_savings", anySavings(),
                                "vpn_approved", isVpnApproved())).build());
    }

    protected boolean isVpnApproved() {
        return LocalVpnService.isVpnApproved(getContext());
    }

    abstract protected boolean anySavings();

    protected Map<String, ?> getExtraForEvent() {
        return ImmutableMap.of();
    }

}
