/*
 * Checks what MeltelioWidgetProvider and its views service render for a widget created in setUp,
 * after an update intent is sent and the main looper is run. The Joda clock is fixed at now for
 * each test, so only savings dated in that month count as this month's; tearDown restores the
 * system clock. The adapter's single instance is cleared first, and packages are registered with
 * the shadow package manager so rows can show their labels.
 */
package com.meltelio.android.onavoid.widget.provider;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.storage.database.AppSavingsTable;
import com.meltelio.android.onavoid.widget.adapter.MeltelioWidgetAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The widget lists this month's top savers with the month's total, or shows the empty
 * layout. Now is fixed at the 15th of a month at noon.
 */
@RunWith(RobolectricTestRunner.class)
public class MeltelioWidgetProviderTest {
    private static final long MB = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built when the test instance is created, from the real clock before it is fixed.
     */
    private final DateTime now = new DateTime().withDayOfMonth(15).withTime(12, 0, 0, 0);
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        // The adapter is one per process; Robolectric's process outlives the earlier tests' apps.
        Field instance = MeltelioWidgetAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        // Creates one widget backed by the provider and widget_layout; its id is needed to read
        // its views and to ask for its row factory.
        widgetId = widgets.createWidget(MeltelioWidgetProvider.class, R.layout.widget_layout);
    }

    @After
    public void tearDown() {
        // Restores the real clock so later tests do not run at a fixed time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void listsTheMonthsTopSaversWithTheTotal() throws Exception {
        AppSavingsTable savings = AppSavingsTable.create(app);
        // 8 a.m. on the 15th, before the fixed noon on the same day.
        Date today = now.withTime(8, 0, 0, 0).toDate();
        // Six apps (the widget lists five), one no longer installed and one that saved under 1 KB.
        for (int i = 1; i <= 6; i++) {
            // App i saves (i + 1) MB - 1 MB = i MB, so App 6 saves most and App 1 least.
            savings.addAppSavingsEntry(0, 0, today, install("com.example.app" + i, "App " + i), (i + 1) * MB, MB);
        }
        // Saves 2 MB but is never installed.
        savings.addAppSavingsEntry(0, 0, today, "com.example.gone", 3 * MB, MB);
        // Saves 2000 - 1000 = 1000 bytes.
        savings.addAppSavingsEntry(0, 0, today, install("com.example.tiny", "Tiny"), 2000, 1000);
        // Last month, so its 100 MB counts toward neither the total nor the list.
        savings.addAppSavingsEntry(0, 0, now.minusMonths(1).toDate(), install("com.example.old", "Old"), 100 * MB, 0);

        MeltelioWidgetProvider.sendUpdateIntent(app);
        // Runs the update that the intent triggers.
        ShadowLooper.idleMainLooper();

        View widget = widgets.getViewFor(widgetId);
        assertNotNull(widget.findViewById(R.id.lv_widget_layout));
        // The total still counts the uninstalled app's 2 MB and the tiny app's 1000 bytes: 21 MB +
        // 2 MB + 1000 = 24,118,248 bytes.
        long total = (1 + 2 + 3 + 4 + 5 + 6) * MB + 2 * MB + 1000;
        // Compared with the same formatter's output rather than a fixed string.
        assertEquals(new SizeFormatter(app.getResources()).legacyFormat(total),
                ((TextView) widget.findViewById(R.id.tv_footer_saved_amount)).getText().toString());

        // The row factory for this widget id.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(MeltelioWidgetViewsService.class)
                .create().get().onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertEquals(5, rows.getCount());
        for (int row = 0; row < 5; row++) {
            View item = rows.getViewAt(row).apply(app, new FrameLayout(app));
            // Rows run from the largest saving down, App 6 to App 2; the uninstalled app's 2 MB
            // ties App 2 but it is not listed.
            assertEquals("App " + (6 - row), ((TextView) item.findViewById(R.id.tv_app_name_widget_item)).getText().toString());
        }
    }

    @Test
    public void withoutSavingsItShowsTheEmptyLayout() {
        // Only last month's row exists, so this month has no savings.
        AppSavingsTable.create(app).addAppSavingsEntry(0, 0, now.minusMonths(1).toDate(), install("com.example.old", "Old"), 100 * MB, 0);

        MeltelioWidgetProvider.sendUpdateIntent(app);
        ShadowLooper.idleMainLooper();

        View widget = widgets.getViewFor(widgetId);
        // The list view is absent from the empty layout, which shows the logo instead.
        assertNull(widget.findViewById(R.id.lv_widget_layout));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetLogoIcon).getVisibility());
    }

    /**
     * Registers a package with the given label as its nonLocalizedLabel and returns the package
     * name, so it can be used inline as the add method's argument.
     */
    private String install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        return packageName;
    }
}
