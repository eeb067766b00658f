/*
 * Turns network-change callbacks into roaming notifications and events. Each of the four mobile
 * and wifi connect or disconnect callbacks re-reads the device roaming flag and compares it with
 * the value persisted in SystemRepository. It then stores the new value and, when auto-detection
 * is enabled, acts on one of four transition states. Starting to roam queues a RoamingStarted
 * event and shows a notification, and while roaming a stats notification appears at most once per
 * day. Stopping queues RoamingStopped, hides both ongoing notifications and offers a trip summary,
 * which, like the stats notification, is shown only when more than one megabyte was saved.
 */
package com.meltelio.android.onavoid.service;

import android.content.Context;

import com.meltelio.android.common.client.event.Event;
import com.meltelio.android.common.client.event.EventFactory;
import com.meltelio.android.common.client.event.EventNotificationActiveQueue;
import com.meltelio.android.common.utils.BaseMobileUtils;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.common.utils.UiEventLogger;
import com.meltelio.android.common14.monitor.NetworkStateListener;
import com.meltelio.android.onavoid.gui.notification.MeltelioNotification;
import com.meltelio.android.onavoid.gui.notification.RoamingFinishedNotification;
import com.meltelio.android.onavoid.gui.notification.RoamingStartedNotification;
import com.meltelio.android.onavoid.gui.notification.RoamingStatsNotification;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import java.util.Date;

public class RoamingWatchdog implements NetworkStateListener {
    /**
     * Threshold used by showNotificationIfSavedEnough: 1024 * 1024 = 1,048,576 bytes.
     */
    private final static int ONE_MEGABYTE = 1024 * 1024;
    private Context context;
    private SavingStatsRetriever savingStatsRetriever;
    private EventNotificationActiveQueue eventsQueue;
    private SystemRepository repository;

    public RoamingWatchdog(Context context) {
        this.context = context;
        this.repository = SystemRepository.getInstance();
        this.savingStatsRetriever = new SavingStatsRetriever(context);
        this.eventsQueue = EventNotificationActiveQueue.getInstance(context);
    }

    @Override
    public void onConnectedToMobile() {
        Logger.i("Refreshing notification state...");
        refreshNotificationState();
    }

    @Override
    public void onConnectedToWifi() {
        Logger.i("Refreshing notification state...");
        refreshNotificationState();
    }

    @Override
    public void onNotConnectedToMobile() {
        Logger.i("Refreshing notification state...");
        refreshNotificationState();
    }

    @Override
    public void onNotConnectedToWifi() {
        Logger.i("Refreshing notification state...");
        refreshNotificationState();
    }

    /**
     * Tethering changes do not trigger a roaming check.
     */
    @Override
    public void onConnectedToTetheringOrHotspot() {
    }

    @Override
    public void onNotConnectedToTetheringOrHotspot() {
    }

    private void refreshNotificationState() {
        boolean currentlyRoaming = BaseMobileUtils.get(context).isRoaming();
        boolean previouslyRoaming = repository.getLastRoamingState();
        // The new state is persisted before the auto-detect check, so the stored value keeps
        // tracking reality while detection is off; once it is turned back on, the next transition
        // is judged against the latest state rather than a stale one.
        repository.setLastRoamingState(currentlyRoaming);

        Logger.dfmt("currentlyRoaming=%s, previouslyRoaming=%s", currentlyRoaming, previouslyRoaming);

        if (!repository.getShouldAutoDetectRoaming()) {
            Logger.i("Not auto-detecting roaming...");
            return;
        }

        RoamingTransitionState transitionState = getRoamingTransitionState(currentlyRoaming, previouslyRoaming);
        switch (transitionState) {
            case ROAMING:
                onRoaming();
                break;
            case NOT_ROAMING:
                // no custom handling
                break;
            case JUST_STARTED_ROAMING:
                onJustStartedRoaming();
                break;
            case JUST_FINISHED_ROAMING:
                onJustFinishedRoaming();
                break;
        }
    }

    /**
     * Maps the two flags to a state; e.g. currently=false, previously=true fails the first three
     * tests and yields JUST_FINISHED_ROAMING.
     */
    private RoamingTransitionState getRoamingTransitionState(boolean currentlyRoaming, boolean previouslyRoaming) {
        return currentlyRoaming && previouslyRoaming ? RoamingTransitionState.ROAMING :
                currentlyRoaming && !previouslyRoaming ? RoamingTransitionState.JUST_STARTED_ROAMING :
                        !currentlyRoaming && !previouslyRoaming ? RoamingTransitionState.NOT_ROAMING :
                                RoamingTransitionState.JUST_FINISHED_ROAMING;
    }

    private void onJustStartedRoaming() {
        eventsQueue.addEvent(
                new EventFactory(context, SystemRepository.getInstance())
                        .createEvent(Event.EventType.RoamingStarted));

        new RoamingStartedNotification(context).show();
        // Resetting the stats timestamp here means onRoaming shows its first stats notification
        // only once more than a day has passed since roaming began.
        repository.setLastStatsNotificationTime(new Date().getTime());
        // Records the country so the finished notification can name it after roaming ends.
        repository.setLastRoamingCountryName(BaseMobileUtils.get(context).getLocalCountryName());
        UiEventLogger.trackUi(UiEventLogger.UiElement.ROAMING_WATCHDOG, UiEventLogger.UiEvent.SENT_NOTIFICATION, "Showed");
    }

    private void onJustFinishedRoaming() {
        eventsQueue.addEvent(
                new EventFactory(context, SystemRepository.getInstance())
                        .createEvent(Event.EventType.RoamingStopped));

        new RoamingStartedNotification(context).hide();
        // The -1 byte count only serves to build an instance to hide; it never reaches
        // showNotificationIfSavedEnough.
        new RoamingStatsNotification(context, -1, getSizeFormatter()).hide();

        String lastCountryName = repository.getLastRoamingCountryName();
        long bytesSaved = savingStatsRetriever.getLastRoamingTripSavedBytes();
        RoamingFinishedNotification notification = new RoamingFinishedNotification(context, lastCountryName, bytesSaved, getSizeFormatter());
        // The summary is skipped for trips that saved 1 MB or less.
        showNotificationIfSavedEnough(notification, bytesSaved);
        UiEventLogger.trackUi(UiEventLogger.UiElement.ROAMING_WATCHDOG, UiEventLogger.UiEvent.SENT_NOTIFICATION, "Canceled");
    }

    private void onRoaming() {
        final long DAY_MILLIS = 24 * 60 * 60 * 1000;

        long lastStatsNotificationTime = repository.getLastStatsNotificationTime();
        long currentTime = new Date().getTime();

        // DAY_MILLIS is 86,400,000; with the last stats time at 10:00 yesterday, a check at
        // 10:00:01 today shows stats but one at 09:59 today does not.
        boolean shouldShowStats = currentTime - lastStatsNotificationTime > DAY_MILLIS;
        if (shouldShowStats && repository.getShouldShowRoamingStats()) {
            long bytesSaved = savingStatsRetriever.getLastRoamingTripSavedBytes();
            RoamingStatsNotification notification = new RoamingStatsNotification(context, bytesSaved, getSizeFormatter());
            showNotificationIfSavedEnough(notification, bytesSaved);
            // The timestamp advances whenever a day has passed and stats are enabled, even if too
            // little was saved to show anything, so the next attempt comes a day later.
            repository.setLastStatsNotificationTime(currentTime);
        }

        String currentCountryName = BaseMobileUtils.get(context).getLocalCountryName();
        // Refreshed on every roaming check so the finished notification names the most recent
        // country.
        repository.setLastRoamingCountryName(currentCountryName);
    }

    private SizeFormatter getSizeFormatter() {
        return new SizeFormatter(context.getResources());
    }

    private void showNotificationIfSavedEnough(MeltelioNotification notification, long bytesSaved) {
        // Strictly greater: exactly 1,048,576 bytes saved shows nothing.
        if (bytesSaved > ONE_MEGABYTE)
            notification.show();
    }

    private enum RoamingTransitionState {
        ROAMING,
        NOT_ROAMING,
        JUST_STARTED_ROAMING,
        JUST_FINISHED_ROAMING
    }
}
