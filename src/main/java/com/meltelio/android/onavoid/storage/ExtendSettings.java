package com.meltelio.android.onavoid.storage;

import android.content.Context;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.settings.Options.AlwaysAvailableOption;
import com.meltelio.android.common.storage.settings.Options.AlwaysAvailableOptionWrapper;
import com.meltelio.android.common.storage.settings.Options.Option;
import com.meltelio.android.onavoid.gui.activity.CyclePeriod;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This app's settings, in the same "settings" file as CommonSettings. A singleton, so the
 * CommonSettings key (bound to this class in ExtendModule) and this key share one instance.
 */
@Singleton
public class ExtendSettings extends CommonSettings {

    @Inject
    public ExtendSettings(Context context, ListeningExecutorService executorService) {
        super(context, executorService);
    }

    /**
     * Shaking the phone on a screen opens the bug report, in every build.
     */
    @Override
    public boolean isRageShakeEnabled() {
        return true;
    }

    /**
     * Off until something stores true.
     */
    @Override
    public AlwaysAvailableOption<Boolean> lowResourcesModeExperiment() {
        Option<Boolean> option = simpleOptionFactory.createBooleanOption("low_resources_mode_experiment");
        return new AlwaysAvailableOptionWrapper<Boolean>(option) {
            @Override
            protected Boolean defaultValue() {
                return false;
            }
        };
    }

    /**
     * The ordinal of the CyclePeriod the overview shows; monthly until the user picks another.
     */
    public AlwaysAvailableOption<Integer> overviewDisplayPeriod() {
        Option<Integer> option = simpleOptionFactory.createIntegerOption("overview_display_period");
        return new AlwaysAvailableOptionWrapper<Integer>(option) {
            @Override
            protected Integer defaultValue() {
                return CyclePeriod.Monthly.ordinal();
            }
        };
    }

    public Option<Boolean> seenVpnOverlay() {
        return simpleOptionFactory.createBooleanOption("seen_vpn_overlay");
    }

    /**
     * Absent until the "you have savings" notification is shown or given up on.
     */
    public Option<Boolean> shouldNotifyWhenSavingsAvailable() {
        return simpleOptionFactory.createBooleanOption("should_notify_when_savings_available");
    }
}
