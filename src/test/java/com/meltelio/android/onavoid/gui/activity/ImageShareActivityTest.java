package com.meltelio.android.onavoid.gui.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.service.proxy.cache.AppCacheSavingsSubmitter;
import com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An image shared to the app: offered in sizes by its pixel count, resized to the chosen one,
 * handed to another app's share target, and the bytes saved recorded in app_local_savings.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageShareActivityTest {
    /**
     * The app_name under which the image savings row is looked up.
     */
    private static final String SAVINGS_APP = "com.meltelio.vapp.imagesharing";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The submitter is a process-wide singleton: drop one made by an earlier test's application.
        ReflectionHelpers.setStaticField(AppCacheSavingsSubmitter.class, "instance", null);
    }

    /** A PNG, of random pixels when noisy, so that a smaller JPEG of it is smaller on disk. */
    private File image(String name, int width, int height, boolean noisy) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The fixed seed 7 gives the same pixels on every run. A non-noisy image keeps
        // BufferedImage's zero pixels, all black.
        Random random = new Random(7);
        for (int y = 0; noisy && y < height; y++) {
            for (int x = 0; x < width; x++) {
                // 0x1000000 is 2^24, so each pixel gets a random 24-bit RGB value.
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        File file = new File(app.getFilesDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    private ImageShareActivity share(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        ImageShareActivity activity = Robolectric.buildActivity(ImageShareActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The labels of the sizes offered, e.g. "[Small, Medium]". */
    private static String offeredSizes(ImageShareActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.sizesListView);
        List<String> labels = new ArrayList<>();
        // A null adapter yields no labels, so the result is "[]".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String text = ((TextView) row.findViewById(R.id.sizesListItemTextView)).getText().toString();
            // Keeps only the size name before " (around ", which assumes every row's text contains
            // that marker.
            labels.add(text.substring(0, text.indexOf(" (around ")));
        }
        return labels.toString();
    }

    private static void choose(ImageShareActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.sizesListView);
        // The row is built straight from the adapter, since the test runs no layout pass, and is
        // then clicked.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static void addShareTarget(Application app, String packageName) throws Exception {
        // Registers an activity named packageName + ".Share" that can receive shared images.
        ComponentName target = new ComponentName(packageName, packageName + ".Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    @Test
    public void sharedImageIsResizedReSharedAndItsSavingRecorded() throws Exception {
        addShareTarget(app, "com.example.chat");
        File original = image("photo.png", 1200, 1000, true);
        ImageShareActivity activity = share(original);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.sizesAskerView).getVisibility());
        // A 1200x1000 image, 1,200,000 pixels, is offered all three sizes, largest first.
        assertEquals("[Large, Medium, Small]", offeredSizes(activity));

        // Position 2 is Small.
        choose(activity, 2);

        File resized = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "photo_optimized.jpg");
        assertTrue(resized.isFile());
        // Small is 0.4 of each side of the 1200x1000 original.
        BufferedImage written = ImageIO.read(resized);
        // Small is 0.4 of each side: 0.4 × 1200 = 480 and 0.4 × 1000 = 400.
        assertEquals(480, written.getWidth());
        assertEquals(400, written.getHeight());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        // The chooser wraps a send to the one other installed target, with JPEG type and the
        // resized file's URI.
        assertEquals("com.example.chat", target.getPackage());
        assertEquals("image/jpeg", target.getType());
        assertEquals(Uri.fromFile(resized), target.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());

        // Random pixels make the PNG larger on disk than the smaller JPEG, so the difference is
        // positive.
        long saved = original.length() - resized.length();
        assertTrue(saved > 0);
        // The saving is written on the submitter's own thread.
        long recorded = -1;
        // Polls up to 300 times at 10 ms, about three seconds. -1 stands for no row yet.
        for (int i = 0; i < 300 && recorded < 0; i++) {
            Thread.sleep(10);
            try (Cursor c = ExtendDatabaseWrapper.getInstance().getReadableDatabase().rawQuery(
                    "SELECT bytes_before - bytes_after FROM app_local_savings WHERE app_name = ?", new String[]{SAVINGS_APP})) {
                recorded = c.moveToFirst() ? c.getLong(0) : -1;
            }
        }
        assertEquals(saved, recorded);
    }

    @Test
    public void sizesOfferedFollowThePixelCount() throws Exception {
        ImageShareActivity tiny = share(image("tiny.png", 240, 240, false));
        // 240 × 240 = 57600 pixels gets no sizes and a "too small" dialog.
        assertEquals("[]", offeredSizes(tiny));
        assertEquals(app.getString(R.string.image_too_small),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // 480 × 480 = 230400 pixels offers only Small.
        assertEquals("[Small]", offeredSizes(share(image("a.png", 480, 480, false))));
        // 960 × 960 = 921600 pixels offers Medium and Small.
        assertEquals("[Medium, Small]", offeredSizes(share(image("b.png", 960, 960, false))));
    }

    @Test
    public void withNoOtherAppToShareToTheUserIsTold() throws Exception {
        // Only this app's own share target is installed.
        ImageShareActivity activity = share(image("photo.png", 600, 600, false));

        // With no other target, choosing a size starts nothing and shows an error dialog.
        choose(activity, 0);

        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error sharing the image", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The activity finishes only after the dialog's positive button is pressed.
        assertTrue(activity.isFinishing());
    }
}
