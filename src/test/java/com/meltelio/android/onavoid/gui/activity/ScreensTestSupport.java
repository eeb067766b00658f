/*
 * Static helpers shared by the screen tests: settings and terms taken from the Dagger graph, a
 * user set up so the launcher goes straight to the overview, the text of a raw resource, and a
 * wait loop for work posted to the main looper. settings() feeds both terms() and
 * makeRegisteredUserWithAcceptedTerms, so the terms provider and the accepted identifier act on
 * the ExtendSettings the graph hands back.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Application;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.TermsOfServiceProvider;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

/**
 * Shared setup of the screens' tests.
 */
final class ScreensTestSupport {
    /**
     * Holds static helpers only; the private constructor keeps it from being instantiated.
     */
    private ScreensTestSupport() {
    }

    static ExtendSettings settings() {
        // Looked up on every call rather than kept in a field, so each call reaches the graph
        // DaggerInjector holds at that moment.
        return DaggerInjector.graph().get(ExtendSettings.class);
    }

    static TermsOfServiceProvider terms() {
        // A new provider on each call, built over the application and the graph's settings.
        return new TermsOfServiceProvider(RuntimeEnvironment.getApplication(), settings());
    }

    /**
     * What the launcher needs to open the overview: registered, the current terms accepted and
     * the first-run flow done.
     */
    static void makeRegisteredUserWithAcceptedTerms() {
        SystemRepository repository = SystemRepository.getInstance();
        repository.setIdentityRegistered();
        repository.setShouldShowIntroductionScreen(false);
        // Stores the identifier of the terms now in force, so the accepted value equals the
        // current one rather than an older set.
        settings().acceptedTermsOfServiceIdentifier().set(terms().getCurrentIdentifier());
    }

    static String rawText(int rawResource) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the stream even if reading throws; the bytes are read as UTF-8
        // whatever the platform's default charset is.
        try (InputStream input = app.getResources().openRawResource(rawResource)) {
            return CharStreams.toString(new InputStreamReader(input, Charsets.UTF_8));
        }
    }

    /**
     * Runs the main looper until the condition holds, for work that background threads hand to
     * it; fails after timeoutMs.
     */
    static void idleUntil(long timeoutMs, Callable<Boolean> condition) throws Exception {
        // The condition is tested after each idle and before the deadline check, so a condition
        // that already holds returns after a single idle, even with timeoutMs 0.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            // The pause gives background threads time to post their work before the next idle runs
            // it.
            Thread.sleep(20);
        }
    }
}
