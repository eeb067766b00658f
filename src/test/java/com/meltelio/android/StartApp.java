/*
 * Boots the app under Robolectric, points it at a local back-end server, then walks a chain of
 * activities from the launcher. Each pass builds the activity named by the intent the previous one
 * started, keeps the last one that did not finish at once, and stops when no activity is started
 * or MAX_SCREENS is reached. The kept screen's view tree is then walked for its texts and drawn
 * into a PNG.
 */
package com.meltelio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.onavoid.gui.activity.LauncherActivity;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.stubs.server.BackEndServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): runs the app as Android would, under Robolectric. It creates the
 * manifest's application, starts the back end's stand-in on loopback and points the app's web API
 * URL setting at it, launches the launcher activity, follows the activities each screen starts,
 * prints the screen that shows with its visible texts, and writes a screenshot. Not a test:
 * surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Caps the walk so screens that keep starting one another cannot loop forever; with 10, at
     * most ten activities are built.
     */
    private static final int MAX_SCREENS = 10;

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Prints true or false for whether the application has set up its object graph by the time
        // the run starts.
        System.out.println("START application " + application.getClass().getName() + " is up, with its object graph: "
                + (DaggerInjector.graph() != null));
        // Port 0 lets the server take any free port; getBaseUrl then carries the port it got.
        BackEndServer server = new BackEndServer().start(0);
        SystemRepository.getInstance().setWebApiUrl(server.getBaseUrl());
        System.out.println("START back end stand-in at " + server.getBaseUrl());
        Intent intent = new Intent(application, LauncherActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity shown = null;
        for (int screen = 0; intent != null && screen < MAX_SCREENS; screen++) {
            // asSubclass throws ClassCastException if the class the intent names is not an
            // Activity.
            Class<? extends Activity> target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume; idling the main looper
            // afterwards runs work it posted, so an activity it starts from posted work is
            // recorded before the check below.
            Activity activity = Robolectric.buildActivity(target, intent).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("START screen " + target.getName() + (activity.isFinishing() ? " (finished at once)" : ""));
            // A screen that finishes during setup is not kept, so the last screen that stayed open
            // is the one shown.
            if (!activity.isFinishing()) {
                shown = activity;
            }
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            // An intent with no component cannot be built here by class name, so it is printed and
            // skipped, and the next started intent is taken instead.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("START it asked the system for " + intent);
                intent = Shadows.shadowOf(activity).getNextStartedActivity();
            }
        }
        // If every screen finished, there is no window to read or draw.
        if (shown == null) {
            System.out.println("START no screen stayed open");
            return;
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("START showing " + shown.getClass().getName() + (shown.getTitle() != null ? " titled \"" + shown.getTitle() + "\"" : ""));
        for (String text : visibleTexts(root, new ArrayList<String>())) {
            System.out.println("START   text: " + text);
        }
        // The start.screenshot system property overrides the path; the default is relative to the
        // working directory.
        File png = new File(System.getProperty("start.screenshot", "target/start-screenshot.png")).getAbsoluteFile();
        // A view that has not been laid out reports 0 width or height, and createBitmap throws on
        // a zero size, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START screenshot " + png);
    }

    /**
     * Walks the tree depth first, parent before children, appending into the list it is given and
     * returning that same list, so texts come out in tree order; a view that is not VISIBLE is
     * skipped with its whole subtree, and empty texts add nothing.
     */
    private static List<String> visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
        return texts;
    }
}
