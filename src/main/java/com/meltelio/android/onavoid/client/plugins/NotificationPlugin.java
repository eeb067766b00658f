/*
 * A sync plugin named "notification" that turns a JSON payload into a status-bar notification.
 * onSync reads the title, message and id, builds an intent for the bridge activity that describes
 * what to open, posts the notification and records a UI event with the id. The target is a package
 * and class, or an action and URI, or this app's launcher activity when neither pair is complete.
 * The same key constants name both the JSON fields and the intent extras.
 */
package com.meltelio.android.onavoid.client.plugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.client.BaseSyncClientPlugin;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.UiEventLogger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.activity.LauncherActivity;
import com.meltelio.android.onavoid.gui.activity.NotificationPluginBridgeActivity;
import com.meltelio.android.onavoid.gui.notification.NotificationIds;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPlugin extends BaseSyncClientPlugin {
    /**
     * Each key is read from the payload and written as an extra under the same string.
     */
    public static final String URI = "uri";
    public static final String ACTION = "action";
    public static final String PACKAGE_NAME = "package_name";
    public static final String CLASS_NAME = "class_name";
    public static final String ID = "id";
    public static final String EXTRAS = "extras";
    private final Context context;

    public NotificationPlugin(Context context) {
        super("notification");
        // The application context is kept so the plugin does not hold the caller's activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onSync(String jsonData) throws Exception {
        Logger.i("Building notification parameters...");
        Logger.dfmt("jsonData=%s", jsonData);
        // getString and getInt throw JSONException when title, message or id is missing; the
        // exception passes out of onSync before anything is shown.
        JSONObject jsonResponse = new JSONObject(jsonData);
        String title = jsonResponse.getString("title");
        String message = jsonResponse.getString("message");
        int id = jsonResponse.getInt("id");
        Logger.i("id=" + id);
        Logger.i("Building intent...");
        Intent intent = buildIntentFromJsonResponse(jsonResponse);
        Logger.i("Notifying...");
        notify(title, message, intent);
        UiEventLogger.trackUi(UiEventLogger.UiElement.NOTIFICATION_PLUGIN, UiEventLogger.UiEvent.SENT_NOTIFICATION, Integer.toString(id));
    }

    private Intent buildIntentFromJsonResponse(JSONObject jsonResponse) throws JSONException {
        Intent intent = new Intent(context, NotificationPluginBridgeActivity.class);
        intent.putExtra(ID, jsonResponse.getInt(ID));
        // Checks each pair whole, package and class first. For example, a payload with
        // package_name but no class_name, plus action and uri, takes the action branch; with only
        // package_name it falls back to the launcher.
        if (jsonResponse.has(PACKAGE_NAME) && jsonResponse.has(CLASS_NAME)) {
            String packageName = jsonResponse.getString(PACKAGE_NAME);
            String className = jsonResponse.getString(CLASS_NAME);
            Logger.dfmt("Configuring intent with package=%s and class=%s", packageName, className);
            intent.putExtra(PACKAGE_NAME, packageName);
            intent.putExtra(CLASS_NAME, className);
        } else if (jsonResponse.has(ACTION) && jsonResponse.has(URI)) {
            String action = jsonResponse.getString(ACTION);
            String uri = jsonResponse.getString(URI);
            Logger.dfmt("Configuring intent with action=%s and uri=%s", action, uri);
            intent.putExtra(ACTION, action);
            intent.putExtra(URI, uri);
        } else {
            // Falls back to this app's launcher activity.
            Logger.w("Didn't find any valid intent configuration.");
            intent.putExtra(PACKAGE_NAME, AppConsts.getInstance().getAppPackageName());
            intent.putExtra(CLASS_NAME, LauncherActivity.class.getCanonicalName());
        }

        return intent;
    }

    private void notify(String title, String message, Intent intent) {


        // The current time is the timestamp shown on the notification.
        long when = System.currentTimeMillis();

        //TODO assets + different size handling
        Notification notification = new Notification(R.drawable.ic_notify_temp, title, when);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The extras tell the target apart and a matching PendingIntent ignores them, so the
        // current one takes the new extras.
        PendingIntent pi = PendingIntent.getActivity(this.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, message, pi);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //TODO manage NOTIFICATION_IDs according to messages
        notificationManager.notify(NotificationIds.NOTIFICATION_PLUGIN_NOTIFICATION_ID, notification);
    }

}
