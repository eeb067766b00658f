/*
 * Drives the home-screen savings widget. sendUpdateIntent broadcasts an update for every placed
 * instance of this provider; onUpdate then clears and refetches the shared MeltelioWidgetAdapter
 * and, for each widget id, installs either a list layout backed by MeltelioWidgetViewsService or
 * an empty layout. Both layouts show one of two logos depending on whether the device is roaming,
 * and a tap on the widget opens LauncherActivity. List rows are supplied later through the views
 * service, which reads the same adapter instance filled here.
 */
package com.meltelio.android.onavoid.widget.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.common.base.Joiner;
import com.google.common.primitives.Ints;
import com.meltelio.android.common.utils.BaseMobileUtils;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.activity.LauncherActivity;
import com.meltelio.android.onavoid.widget.adapter.MeltelioWidgetAdapter;

public class MeltelioWidgetProvider extends AppWidgetProvider {

    private static final LogInterface log = Logger.NORMAL_LOG;
    /**
     * Must match the key written in MeltelioWidgetAdapter.getView.
     */
    public static final String EXTRA_ITEM = "com.meltelio.widget.EXTRA_ITEM";



    /**
     * Only logs; the provider keeps no state to set up or tear down.
     */
    public void onDisabled(Context context) {
        log.d("Called");
        super.onDisabled(context);
    }

    public void onEnabled(Context context) {
        log.d("Called");
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log.d("Called");
        // Clearing first means rows from a previous run are not left behind if fetchItems throws.
        MeltelioWidgetAdapter.getInstance(context).clearItems();
        // Fetched once for all ids, since every instance shows the same data.
        final boolean anyItems = MeltelioWidgetAdapter.getInstance(context).fetchItems(context);
        RemoteViews views;
        for (int appWidgetId : appWidgetIds) {
            log.dfmt("Updating appWidget id=%d, anyItems=%s", appWidgetId, anyItems);
            if (anyItems) {
                views = createPopulatedView(context, appWidgetId);
            } else {
                views = createEmptyView(context);
            }

            // Request code 0 with no flags, so the same pending intent serves every widget id.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, LauncherActivity.class), 0);
            views.setOnClickPendingIntent(R.id.whole_widget, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        log.ifmt("Done updating all the AppWidgets!");
    }

    private RemoteViews createPopulatedView(Context context, int appWidgetId) {
        final RemoteViews result = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // The footer shows the total over all apps from the fetch just done in onUpdate.
        result.setTextViewText(R.id.tv_footer_saved_amount, MeltelioWidgetAdapter.getInstance(context).getSumString());
        final boolean isRoaming = BaseMobileUtils.get(context).isRoaming();
        chooseLogo(result, isRoaming);

        // The widget id rides as an extra so each instance can be told apart by the service.
        final Intent intent = new Intent(context, MeltelioWidgetViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras are ignored when intents are compared, so a data URI built from the intent
        // itself, widget id included, keeps each widget from sharing one factory.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        result.setRemoteAdapter(appWidgetId, R.id.lv_widget_layout, intent);
        // Row taps open LauncherActivity too; each row's fill-in intent adds its EXTRA_ITEM.
        result.setPendingIntentTemplate(R.id.lv_widget_layout, PendingIntent.getActivity(context, 1,
                new Intent(context, LauncherActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    private RemoteViews createEmptyView(Context context) {
        final RemoteViews result = new RemoteViews(context.getPackageName(), R.layout.widget_empty_layout);
        final boolean isRoaming = BaseMobileUtils.get(context).isRoaming();
        chooseLogo(result, isRoaming);
        return result;
    }

    /**
     * Exactly one of the roaming image and the normal logo is visible; INVISIBLE keeps the hidden
     * one's space in the layout.
     */
    private void chooseLogo(RemoteViews remoteView, boolean isRoaming) {
        if (isRoaming) {
            remoteView.setViewVisibility(R.id.liveUsageWidgetRoamImg, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widgetLogoIcon, View.INVISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.widgetLogoIcon, View.VISIBLE);
            remoteView.setViewVisibility(R.id.liveUsageWidgetRoamImg, View.INVISIBLE);
        }
    }


    /**
     * Send an update intent to the widget
     */
    public static void sendUpdateIntent(Context context) {
        log.i("Sending an update intent to the widget..");
        ComponentName meltelioWidgetName = new ComponentName(context.getApplicationContext(), MeltelioWidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(meltelioWidgetName);
        // A null or empty id array means no widget is placed, so nothing is sent.
        if (appWidgetIDs != null && appWidgetIDs.length != 0) {
            // The id list is only joined when debug logging is enabled.
            if (log.shouldLog(Log.DEBUG)) {
                log.ifmt("Will send the update to AppWidgetIDs: %s", Joiner.on(", ").join(Ints.asList(appWidgetIDs)));
            }

            // An explicit broadcast with ACTION_APPWIDGET_UPDATE makes AppWidgetProvider dispatch
            // to onUpdate with these ids.
            Intent intent = new Intent(context, MeltelioWidgetProvider.class)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIDs);
            context.sendBroadcast(intent);
            log.d("Done");
        } else {
            log.i("No AppWidgets currently enabled, ignoring..");
        }
    }
}
