/*
 * Decides whether the savings notification should be shown now, retried in the next daytime
 * window, or dropped. decide first asks shouldShowNotification, which needs four things: the
 * notify setting is unset or true, at least 8 hours have passed since install, the experiment is
 * present, and total saved bytes reach that experiment's megabyte threshold. decide then checks
 * that the app is not in the foreground and that the time is between 10:00 and 21:00 today. The
 * shared notify setting is cleared once the notification is shown, or once a week has passed since
 * install, which stops later attempts while it stays false. Static helpers give the 10:00 and
 * 21:00 marks used for the window and the alarm.
 */
package com.meltelio.android.onavoid.gui.notification.youHaveSavings;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.service.experiment.ExperimentHelper;
import com.meltelio.android.common.service.experiment.ExperimentStorage;
import com.meltelio.android.common.service.experiment.QEExperiment;
import com.meltelio.android.common.storage.EagerEventer;
import com.meltelio.android.common.utils.Clock;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.OneTimeExecutor;
import com.meltelio.android.common.utils.ProcessUtils;
import com.meltelio.android.onavoid.service.experiment.ExtendExperimentFactory;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import java.util.Set;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class YouHaveSavingsNotificationDecisionMaker {

    /**
     * Passed with the exposure event as the experiment's start mark; nothing here compares it with
     * the current time.
     */
    private static final DateTime EXPERIMENT_START_TIME = new DateTime(2015, 3, 29, 0, 0);
    private final Clock clock;
    private final ExtendSettings extendSettings;
    private final ProcessUtils processUtils;
    private final Context context;
    private final SavingStatsRetriever savingStatsRetriever;
    private final ExperimentStorage experimentStorage;
    private final OneTimeExecutor oneTimeExecutor;
    private final EagerEventer eagerEventer;
    private final DateTime minimumTimeStampForNotification; // The notification will not be shown before this time
    private final DateTime maximumTimeStampForNotification; // After this time the notification is turned off if it was not shown

    /**
     * Determine if the notification should be shows, if it should be sent later on or if it should not be displayed.
     */
    static public enum Decision {
        Show,
        ScheduleForLater,
        DontShow
    }

    @Inject
    public YouHaveSavingsNotificationDecisionMaker(Clock clock, ExtendSettings extendSettings,
                                                   ProcessUtils processUtils, Context context,
                                                   ExperimentStorage experimentStorage,
                                                   OneTimeExecutor oneTimeExecutor,
                                                   EagerEventer eagerEventer){
        this.clock = clock;
        this.extendSettings = extendSettings;
        this.processUtils = processUtils;
        this.context = context;
        // Built directly from the context rather than injected, so it cannot be swapped through
        // the graph.
        this.savingStatsRetriever = new SavingStatsRetriever(context);
        this.experimentStorage = experimentStorage;
        this.oneTimeExecutor = oneTimeExecutor;
        this.eagerEventer = eagerEventer;
        // If the package lookup fails, the install time stays 0, so both limits are measured from
        // the epoch and already lie in the past: the 8-hour wait is over and the one-week cutoff
        // has passed.
        long installationTime = 0;
        try {
            installationTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Example: for an install at 09:00 on a Monday, the earliest showing is 17:00 that day and
        // the cutoff is 09:00 the following Monday.
        this.minimumTimeStampForNotification = new DateTime(installationTime).plusHours(8); // Let it relax for at least 8 hours after installation
        this.maximumTimeStampForNotification = new DateTime(installationTime).plusDays(7); // Exit anyway if we passed a week already
        DaggerInjector.inject(this);
    }

    /**
     * Return what we should do with the notification
     */
    public Decision decide(){
        if (shouldShowNotification()){
            // If the app itself is in the foreground, the result is DontShow and the setting is
            // left alone, so a later call can still show the notification.
            Set<String> foregroundPackage = processUtils.getForegroundProcessPackageNames();
            if (!foregroundPackage.contains(context.getPackageName())){
                if (clock.isNowBetween(todayMorning(), todayEvening())){
                    // The setting is cleared before returning Show, so later calls return DontShow
                    // unless the setting is turned back on.
                    extendSettings.shouldNotifyWhenSavingsAvailable().set(false);
                    return Decision.Show;
                }
                else{
                    // Outside 10:00 to 21:00 the setting stays on, so the retry that the alarm
                    // triggers can still pass.
                    return Decision.ScheduleForLater;
                }

            }
        }
        else if (maximumTimeStampForNotification.isBeforeNow()){
            extendSettings.shouldNotifyWhenSavingsAvailable().set(false);
        }

        return Decision.DontShow;
    }

    /**
     * return whether of not we should show this notification
     */
    private boolean shouldShowNotification() {
        boolean shouldShowNotification = false;
        // An unset setting counts as true. isAfterNow returning false means the 8-hour wait is
        // over, including at the exact boundary.
        if (extendSettings.shouldNotifyWhenSavingsAvailable()
                          .get()
                          .or(true) &&
            !minimumTimeStampForNotification.isAfterNow()) {
            Optional<QEExperiment> experimentOptional = experimentStorage
                    .getExperiment(ExtendExperimentFactory.ExtendExperimentDescriptor.aextend_you_have_notification_bytes_threashold);
            // Without the experiment the result stays false, so this path never shows the
            // notification to users outside it.
            if (experimentOptional.isPresent()){
                QEExperiment experiment = experimentOptional.get();
                // Exposure logging runs before the threshold check, whether or not the
                // notification ends up shown.
                possiblyFireExposureLoggingEvent(experiment);
                long totalSavedBytes = savingStatsRetriever.getTotalSavedBytes();
                long minimumBytesForNotification = getMinimumBytesForNotification(experiment);
                // Example: a mega_bytes of 50 gives 52,428,800 bytes, so 52,428,799 saved bytes
                // yields false and 52,428,800 yields true.
                shouldShowNotification = totalSavedBytes >= minimumBytesForNotification;
            }
        }
        return shouldShowNotification;
    }


    /**
     * If we have reached the exposure threshold the experiment asks for, send the
     * experiment event, at most once.
     */
    private void possiblyFireExposureLoggingEvent(final QEExperiment experiment) {
        Optional<Long> exposureLoggingMegaBytesThreshold = getLongParam("exposure_logging_mega_bytes", experiment);
        // If exposure_logging_mega_bytes is missing or unparseable, the threshold is
        // Long.MAX_VALUE and the event in effect never fires. A value of 10 gives 10,485,760
        // bytes.
        long bytesThresholdForExposureLogging = exposureLoggingMegaBytesThreshold.isPresent()
                ? exposureLoggingMegaBytesThreshold.get() * 1024L * 1024L : Long.MAX_VALUE;

        long totalSavedBytes = savingStatsRetriever.getTotalSavedBytes();

        if (totalSavedBytes >= bytesThresholdForExposureLogging) {
            // Both events below are sent inside one runnable, so they go out together under this
            // one key.
            oneTimeExecutor.executeIfNeverExecutedBefore("send_minimum_bytes_experiment_event", new Runnable() {
                @Override
                public void run() {
                    // The group flag is 0 for the control group and 1 for any other group.
                    ExperimentHelper.sendExperimentEvent(eagerEventer, 6,
                                                         "you_have_savings_minimum_bytes",
                                                         experiment.isControlGroup() ? 0 : 1,
                                                         experiment.getGroup(), EXPERIMENT_START_TIME,
                                                         ImmutableMap.of());

                    eagerEventer.addExperimentEvent(ExtendExperimentFactory.ExtendExperimentDescriptor.aextend_you_have_notification_bytes_threashold);
                }
            });
        }
    }

    /**
     * Return the minimum traffic threshold for users in the experiment or Long.MAX_VALUE for users not in the
     * experiment.
     */
    private long getMinimumBytesForNotification(QEExperiment experiment){
        Optional<Long> megaBytes = getLongParam("mega_bytes", experiment);
        // 1048576 is 1024 * 1024, the same megabyte factor that the exposure threshold uses.
        return megaBytes.isPresent() ? megaBytes.get() * 1048576L : Long.MAX_VALUE;
    }

    private Optional<Long> getLongParam(String paramName, QEExperiment experiment){
        // A param that is missing, or whose value does not parse as a long (such as "12.5"),
        // yields absent. A parse failure is logged, not thrown.
        QEExperiment.QEExperimentParam param = experiment.getParams().get(paramName);
        Optional<Long> optionalParam = Optional.absent();

        if (param != null){
            try {
                optionalParam = Optional.of(Long.parseLong(param.getValue()));
            } catch (NumberFormatException e){
                Logger.efmt("Experiment bytes string returned with a non long format, returned:%s", param.getValue());
            }
        }

        return optionalParam;
    }

    /**
     * Returns today's morning (10:00) timestamp.
     */
    public static DateTime todayMorning(){
        // Reads the system time through DateTime.now() in the default time zone, not through the
        // injected Clock.
        DateTime now = DateTime.now();
        return getMorningOfDay(now);
    }

    // After 21:xx this returns the next day's morning, otherwise today's
    public static DateTime tomorrowMorning(){
        DateTime now = DateTime.now();

        // From 21:00 on (the end of decide's window) the window moves to the next day. At 07:00 it
        // stays today.
        if (now.getHourOfDay() >= 21){
            now = now.plusDays(1);
        }

        return getMorningOfDay(now);
    }

    private static DateTime getMorningOfDay(DateTime now) {
        // Keeps only the calendar date of the given time and sets it to 10:00 exactly, dropping
        // seconds and milliseconds.
        return new DateTime(now.getYear(),
                            now.getMonthOfYear(),
                            now.getDayOfMonth(),
                            10, 0);
    }

    /**
     * Returns today's evening (21:00) timestamp.
     */
    public static DateTime todayEvening(){
        DateTime now = DateTime.now();
        return getEveningOfDay(now);
    }

    // After 21:xx this returns the next day's evening, otherwise today's
    public static DateTime tomorrowEvening(){
        DateTime now = DateTime.now();

        // Uses the same 21:00 cutoff as tomorrowMorning, so at 22:30 both point to the next day
        // and at 20:59 both point to today.
        if (now.getHourOfDay() >= 21){
            now = now.plusDays(1);
        }

        return getEveningOfDay(now);
    }

    private static DateTime getEveningOfDay(DateTime now) {
        return new DateTime(now.getYear(),
                            now.getMonthOfYear(),
                            now.getDayOfMonth(),
                            21, 0);
    }
}
