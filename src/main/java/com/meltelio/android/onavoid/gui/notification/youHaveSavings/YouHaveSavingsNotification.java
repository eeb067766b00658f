/*
 * Builds the savings notification and asks YouHaveSavingsNotificationDecisionMaker whether to show
 * it now, retry it later or drop it. The constructor injects this class's own fields, so
 * decisionMaker and eventer are ready before showOrScheduleIfNeeded runs. A Show decision posts
 * through the inherited show(). ScheduleForLater sets an RTC alarm that wakes
 * YouHaveSavingsNotificationReceiver, which builds a new instance and makes the decision again.
 */
package com.meltelio.android.onavoid.gui.notification.youHaveSavings;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.activity.OverviewActivity;
import com.meltelio.android.onavoid.gui.notification.MeltelioNotification;
import com.meltelio.android.onavoid.gui.notification.NotificationIds;

import javax.inject.Inject;

public class YouHaveSavingsNotification extends MeltelioNotification {

    @Inject
    YouHaveSavingsNotificationDecisionMaker decisionMaker;

    @Inject
    Eventer eventer;

    public YouHaveSavingsNotification(Context context) {
        super(NotificationIds.YOU_HAVE_SAVINGS_NOTIFICATION, context);
        // Injection happens after the superclass constructor returns, so these fields are still
        // null while the superclass is being built.
        DaggerInjector.inject(this);
    }

    @Override
    protected Notification buildNotification() {
        Intent intent = new Intent(context, OverviewActivity.class);

        int notificationIcon;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            notificationIcon = R.drawable.notification_ic;
        } else {
            notificationIcon = R.drawable.ic_notify_temp;
        }

        return getBuilder()
                .setContentTitle(context.getString(R.string.you_have_savings_title))
                .setContentText(context.getString(R.string.you_have_savings_text))
                .setContentIntent(pendingIntent)
                .setSmallIcon(notificationIcon)
                .setColor(context.getResources().getColor(R.color.blue_2))
                .build();
    }

    public void showOrScheduleIfNeeded() {
        YouHaveSavingsNotificationDecisionMaker.Decision decision = decisionMaker.decide();


        boolean show = false;
        boolean schedule = false;

        // Only Show and ScheduleForLater are logged to the Eventer, and DontShow leaves no event.
        // The default branch throws if the enum gains a value that is not handled here.
        switch (decision) {
            case Show:
                eventer.addEvent("savings_notification", ImmutableMap.of("decision", "show"));
                show = true;
                break;
            case ScheduleForLater:
                eventer.addEvent("savings_notification", ImmutableMap.of("decision", "scheduleForLater"));
                schedule = true;
                break;
            case DontShow:
                break;
            default:
                throw new RuntimeException("Invalid notification decision:" + decision);
        }

        // Show and schedule are never both set, so at most one of these runs per call.
        if (show) {
            show();
        }

        if (schedule) {
            setNotificationForNextTimeItIsDayTime();
        }

    }

    private void setNotificationForNextTimeItIsDayTime() {
        Intent intent = new Intent(context, YouHaveSavingsNotificationReceiver.class);
        // Request code 1 with no flags or extras; the receiver needs no data, because it asks the
        // decision maker again when it runs.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);

        // From KitKat on, the alarm may fire anywhere between the next 10:00 and the next 21:00.
        // For example, at 22:00 the window opens at 10:00 the next day and lasts 11 hours. Older
        // releases fire exactly at that 21:00.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setWindow(AlarmManager.RTC, YouHaveSavingsNotificationDecisionMaker.tomorrowMorning().getMillis(),
                    YouHaveSavingsNotificationDecisionMaker.tomorrowEvening().getMillis()
                            - YouHaveSavingsNotificationDecisionMaker.tomorrowMorning().getMillis(),
                    pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, YouHaveSavingsNotificationDecisionMaker.tomorrowEvening().getMillis(),
                    pendingIntent);
        }
    }


}
