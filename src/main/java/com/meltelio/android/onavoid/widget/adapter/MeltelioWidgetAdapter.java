/*
 * Collects per-app data savings for the current cycle and turns them into rows for a home-screen
 * list widget. fetchItems reads the savings stats, builds one WidgetItem per app, drops hidden or
 * small entries, sorts the rest by bytes saved and keeps the top few; getCount, getView and
 * getPackageName then serve that list by position. Two fields are shared: items holds the shown
 * rows and allItems holds every app, which getSumString totals. One process-wide instance is
 * reached through getInstance, so fetchItems must run before rows are read, and clearItems empties
 * both fields.
 */
package com.meltelio.android.onavoid.widget.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.RegexRepo;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.NativeInterfaceForJavascript;
import com.meltelio.android.onavoid.stats.AppSavingStats;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;
import com.meltelio.android.onavoid.utils.AppProfileUtils;
import com.meltelio.android.onavoid.widget.model.WidgetItem;
import com.meltelio.android.onavoid.widget.provider.MeltelioWidgetProvider;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class MeltelioWidgetAdapter {
    private static final LogInterface log = Logger.NORMAL_LOG;
    private static MeltelioWidgetAdapter instance = null;
    /**
     * Names matched here are never shown, however much they saved; "uninstalled" is also
     * getAppName's fallback, so apps without a friendly name get filtered too.
     */
    private static final RegexRepo APP_NAMES_TO_HIDE = new RegexRepo().addLiteral("uninstalled").addLiteral("other").addLiteral("unkown").addRegex("meltelio");
    /**
     * Rows actually shown, sorted and capped; empty until fetchItems runs.
     */
    private ImmutableList<WidgetItem> items = ImmutableList.of();
    /**
     * Every app from the last fetch, shown or not; read only by getSumString for the footer total.
     */
    private ImmutableSet<WidgetItem> allItems = ImmutableSet.of();
    /**
     * Sorts by amountData, largest first, so 1500, 5000 and 2048 bytes come out as 5000, 2048,
     * 1500.
     */
    Ordering<WidgetItem> amountSavedOrdering = Ordering.natural().reverse().onResultOf(new Function<WidgetItem, Long>() {
        @Override
        public Long apply(WidgetItem x) {
            return x.amountData;
        }
    });
    private final Context context;
    private final SizeFormatter sizeFormatter;

    /**
     * The first caller's context, and a formatter built from its resources, are kept for the life
     * of the process; contexts passed on later calls are ignored.
     */
    public static synchronized MeltelioWidgetAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new MeltelioWidgetAdapter(context, new SizeFormatter(context.getResources()));
        }
        return instance;
    }

    public MeltelioWidgetAdapter(Context context, SizeFormatter sizeFormatter) {
        this.context = context;
        this.sizeFormatter = sizeFormatter;
    }

    /**
     * Lets the views factory derive a stable row id from the package at the same position.
     */
    public String getPackageName(int position) {
        return items.get(position).packageName;
    }

    /**
     * Builds one list row. The fill-in intent carries the app name under
     * MeltelioWidgetProvider.EXTRA_ITEM.
     */
    public RemoteViews getView(int position) {
        final WidgetItem widgetItem = items.get(position);
        final Bundle extras = new Bundle();
        extras.putString(MeltelioWidgetProvider.EXTRA_ITEM, widgetItem.appName);

        // The intent has no target of its own; it is merged into the list's pending intent
        // template set by the provider.
        final Intent intent = new Intent().putExtras(extras);

        final RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        itemView.setTextViewText(R.id.tv_app_name_widget_item, widgetItem.appName);
        itemView.setTextViewText(R.id.tv_amount_saved_data_widget_item, sizeFormatter.legacyFormat(widgetItem.amountData));
        itemView.setImageViewBitmap(R.id.iv_icon_widget_item, toBitmap(widgetItem.icon));

        itemView.setOnClickFillInIntent(R.id.widget_item, intent);
        return itemView;
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other icon (an adaptive icon, say) is drawn at
     * its intrinsic size, at least one pixel each way.
     */
    private static Bitmap toBitmap(Drawable icon) {
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // hence the clamp.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1),
                Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before drawing, or the drawable paints into an empty rectangle.
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    private String getAppName(String packageName) {
        // A null friendly name becomes "uninstalled", which shouldShowApp then hides.
        return Objects.firstNonNull(AppProfileUtils.getFriendlyName(packageName, context), "uninstalled");
    }

    /**
     * Converts each stats record into the shape also used by the JavaScript overview, resolving
     * the display name on the way; output order follows the input collection.
     */
    private List<NativeInterfaceForJavascript.OverviewParams.AppStats> savingsStatsToAppStats(Collection<AppSavingStats> savingStats) {
        List<NativeInterfaceForJavascript.OverviewParams.AppStats> result = Lists.newArrayList();
        for (AppSavingStats x : savingStats) {
            result.add(new NativeInterfaceForJavascript.OverviewParams.AppStats(
                    getAppName(x.packageName),
                    x.packageName,
                    x.beforeBytes,
                    x.afterBytes));
        }
        return result;
    }

    /**
     * Accepts a row only when the name is non-null, not matched by APP_NAMES_TO_HIDE, and at least
     * 1024 bytes were saved: 1023 is rejected, 1024 is shown.
     */
    private boolean shouldShowApp(String appName, long bytesSaved) {
        boolean shouldShow = false;
        if (appName != null) {
            if (APP_NAMES_TO_HIDE.matches(appName)) {
                log.dfmt("%s should not be shown", appName);
            } else if (bytesSaved < 1024) {
                log.dfmt("%s saved only %s (under %s), not showing", appName, bytesSaved, 1024);
            } else {
                shouldShow = true;
            }
        }
        return shouldShow;
    }

    public boolean fetchItems(Context context) {
        final List<NativeInterfaceForJavascript.OverviewParams.AppStats> appStatsList = savingsStatsToAppStats(new SavingStatsRetriever(context).getCurrentCycleAppStats());
        // WidgetItem keeps Object's equality, so the set holds one entry per stats record.
        Set<WidgetItem> all = Sets.newHashSet();
        for (NativeInterfaceForJavascript.OverviewParams.AppStats stats : appStatsList) {
            all.add(widgetItemFromAppStats(context, stats));
        }

        List<WidgetItem> filtered = Lists.newArrayList();
        for (WidgetItem item : all) {
            if (shouldShowApp(item.appName, item.amountData)) {
                filtered.add(item);
                log.dfmt("Added %s with %s saved", item.appName, sizeFormatter.legacyFormat(item.amountData));
            }
        }
        // The cap comes from a resource; if it is 3 and five apps qualify, only the three largest
        // savers are kept.
        final int max_items_count = context.getResources().getInteger(R.integer.item_count);
        ImmutableList<WidgetItem> sorted = amountSavedOrdering.immutableSortedCopy(filtered);
        // Both the shown list and the full set are swapped in one synchronized call, so they
        // describe the same fetch.
        updateItems(FluentIterable.from(sorted).limit(max_items_count).toList(), ImmutableSet.copyOf(all));
        log.dfmt("total_show_candidates=%s, num_shown=%s, total_apps=%s", filtered.size(), items.size(), all.size());
        // True when at least one row survived, which tells the provider to use the list layout
        // instead of the empty one.
        return items.size() > 0;
    }

    private WidgetItem widgetItemFromAppStats(Context context, NativeInterfaceForJavascript.OverviewParams.AppStats stats) {
        // Saving is bytes before minus bytes after: 10000 before and 6000 after gives 4000. When
        // usage grew the value is negative, and shouldShowApp rejects it.
        long bytesSaved = stats.b_bytes - stats.a_bytes;
        final Drawable icon = AppProfileUtils.getAppIcon(stats.app_key, context);
        // Constructor order is package, amount, icon, name, which differs from the stats field
        // order.
        return new WidgetItem(stats.app_key, bytesSaved, icon, stats.name);
    }

    public void clearItems() {
        updateItems(ImmutableList.<WidgetItem>of(), ImmutableSet.<WidgetItem>of());
    }

    /**
     * Totals allItems rather than the capped list, so hidden apps and apps beyond the row limit
     * still count toward the footer.
     */
    public String getSumString() {
        long sum = 0;
        for (WidgetItem item : allItems) {
            sum += item.amountData;
        }
        return sizeFormatter.legacyFormat(sum);
    }

    public int getCount() {
        return items.size();
    }

    synchronized private void updateItems(ImmutableList<WidgetItem> filteredItems, ImmutableSet<WidgetItem> allItems) {
        this.items = filteredItems;
        this.allItems = allItems;
    }
}
