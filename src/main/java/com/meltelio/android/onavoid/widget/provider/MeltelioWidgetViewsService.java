/*
 * Hands the widget host a list factory bound to the application context; the factory does not read
 * the intent's contents.
 */
package com.meltelio.android.onavoid.widget.provider;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MeltelioWidgetViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MeltelioWidgetViewsFactory(this.getApplicationContext(), intent);
    }
}
