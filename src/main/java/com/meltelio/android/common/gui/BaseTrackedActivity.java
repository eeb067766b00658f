package com.meltelio.android.common.gui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.rageshake.RageShake;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.ViewUtil;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * BaseTrackedActivity is responsible for
 * 1) Exposing getView.
 * 2) Reporting Eventer analytics events on resume, pause and user leave.
 */
public abstract class BaseTrackedActivity extends FragmentActivity {

    @Inject
    protected Eventer                                eventer;

    protected RageShake     rageShake;

    private Stopwatch              resumedStopwatch = Stopwatch.createUnstarted();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injected before super.onCreate, so eventer is set by the time any lifecycle callback
        // runs.
        DaggerInjector.inject(this);
        super.onCreate(savedInstanceState);
        rageShake = new RageShake(this);
    }

    /**
     * Example: a base name of oss_licenses gives auto_oss_licenses_resumed.
     */
    private String eventNamePrefix() {
        return "auto_" + baseNameForAnalytics();

    }

    @Override
    protected void onResume() {
        super.onResume();
        eventer.addEvent(eventNamePrefix() + "_resumed");
        rageShake.start();
        // Guava's Stopwatch throws IllegalStateException when start is called while it is running.
        if (!resumedStopwatch.isRunning()) {
            resumedStopwatch.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read before reset, which clears the time. Seconds are truncated: 90.7 s reports 90.
        long elapsedSeconds = resumedStopwatch.elapsed(TimeUnit.SECONDS);
        rageShake.stop();
        // stop throws if the stopwatch is not running, so this relies on onResume having started
        // it.
        resumedStopwatch.stop().reset();
        eventer.addEvent(eventNamePrefix() + "_paused", ImmutableMap.of("elapsed_seconds", elapsedSeconds));
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        eventer.addEvent(eventNamePrefix() + "_user_leave_hint");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // If nothing was saved to the bundle, put a fake value so it isn't empty
        if(outState.isEmpty()) {
            outState.putBoolean("android_bug_workaround", true);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Convenience method for calling
     * {@link ViewUtil#getView(Activity, int)}.
     */
    public <T extends View> T getView(int id) {
        return ViewUtil.getView(this, id);
    }

    /**
     * Subclasses, override with unique name.
     * Will be used as prefix for analytics events i.e. auto_<baseNameForAnalytics>_resumed etc.
     * This should include only [a-z_] characters
     */
    protected abstract String baseNameForAnalytics();

}
