/*
 * Feeds the widget's list by forwarding count, rows and ids to the shared MeltelioWidgetAdapter;
 * it holds no rows of its own and depends on the provider's onUpdate having filled the adapter.
 */
package com.meltelio.android.onavoid.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.common.hash.Hashing;
import com.meltelio.android.onavoid.widget.adapter.MeltelioWidgetAdapter;

public class MeltelioWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context = null;


    public MeltelioWidgetViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    public void onCreate() {

    }

    public void onDestroy() {
        // Empties the shared adapter, which the provider also reads.
        MeltelioWidgetAdapter.getInstance(context).clearItems();
    }

    public int getCount() {
        return MeltelioWidgetAdapter.getInstance(context).getCount();
    }

    public RemoteViews getViewAt(int position) {
        return MeltelioWidgetAdapter.getInstance(context).getView(position);
    }

    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public long getItemId(int position) {
        final String packageName = MeltelioWidgetAdapter.getInstance(context).getPackageName(position);
        // The id is the first eight bytes of the package name's SHA-1, so a row keeps its id
        // across refreshes, as hasStableIds promises.
        return Hashing.sha1().hashUnencodedChars(packageName).asLong();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {

    }
}
