/*
 * Checks where LauncherActivity sends the user. It goes to the no-VPN screen when /dev/tun cannot
 * be read, and to the overview when the identity is registered, the intro flag is cleared and
 * terms are accepted. A new user, or one with any of those conditions missing, gets the first-run
 * flow. Each test builds a launcher and pops the one intent it started. A SecurityManager is
 * installed only around building the launcher in the no-tun test; tearDown removes it again. The
 * legacy test also checks that an older form of accepted terms is converted into an identifier.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.meltelio.android.common.TermsOfServiceProvider;
import com.meltelio.android.common.TermsOfServiceProvider.Document;
import com.meltelio.android.common.utils.SystemUtils;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's routing. /dev/tun exists on the test machine (the build makes sure of it);
 * the no-tun route hides it behind a security manager that refuses to read that one path, which
 * SystemUtils counts as "not there".
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SystemRepository repository;
    private ExtendSettings settings;

    @Before
    public void setUp() {
        // The repository is a singleton. The tests write to it directly to set up each route
        // before building the launcher.
        repository = SystemRepository.getInstance();
        settings = ScreensTestSupport.settings();
    }

    @After
    public void tearDown() {
        // This removes the manager even when the no-tun test fails between installing it and
        // resetting it.
        System.setSecurityManager(null);
    }

    @Test
    public void withoutTunTheLauncherShowsTheNoVpnScreenWithTheKernelVersion() {
        // Installed only for building the launcher, so the later steps of the test read files
        // normally.
        System.setSecurityManager(new HideTunDevice());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.setSecurityManager(null);

        // The launcher finishes right after routing, whichever screen it picks.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NoVpnWithMoreInfoActivity.class.getName(), next.getComponent().getClassName());
        // A second pop returns null, so the launcher started only one screen.
        assertNull("no other screen", shadowOf(launcher).getNextStartedActivity());

        NoVpnWithMoreInfoActivity noVpn = Robolectric.buildActivity(NoVpnWithMoreInfoActivity.class, next).setup().get();
        View moreInfo = noVpn.findViewById(com.meltelio.android.onavoics.R.id.more_info);
        assertEquals(View.VISIBLE, moreInfo.getVisibility());
        // Idling lets the click's dialog be shown before getLatestAlertDialog is read.
        moreInfo.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message includes whatever SystemUtils.getProcVersion returns, which is the kernel
        // version the test name refers to.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(SystemUtils.getProcVersion()));

        noVpn.findViewById(com.meltelio.android.onavoics.R.id.dismiss_button).performClick();
        assertTrue(noVpn.isFinishing());
    }

    @Test
    public void aNewUserGoesToTheFirstRunFlow() {
        // Nothing is registered, accepted or cleared in a fresh setup, so the intro is the target.
        assertEquals(IntroductionScreenActivity.class.getName(), launchAndGetTarget().getComponent().getClassName());
    }

    @Test
    public void aRegisteredUserWithAcceptedTermsGoesToTheOverview() {
        ScreensTestSupport.makeRegisteredUserWithAcceptedTerms();

        Intent next = launchAndGetTarget();
        assertEquals(OverviewActivity.class.getName(), next.getComponent().getClassName());
        // Compared with equals, so the overview intent carries exactly these two flags and no
        // others.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertFalse(next.hasExtra(OverviewActivity.EXTRA_STARTED_FROM_NUX));
    }

    @Test
    public void eachMissingConditionForcesTheFirstRunFlow() {
        // Registered and accepted, but the intro flag is still set.
        ScreensTestSupport.makeRegisteredUserWithAcceptedTerms();
        // A single condition missing is enough to send the user to the intro, even with the others
        // met.
        repository.setShouldShowIntroductionScreen(true);
        assertEquals(IntroductionScreenActivity.class.getName(), launchAndGetTarget().getComponent().getClassName());

        // Accepted and through the intro, but not registered.
        repository.setShouldShowIntroductionScreen(false);
        // Deleting this file from the app's files directory is enough for the launcher to treat
        // the identity as unregistered.
        app.getFileStreamPath("registration_version").delete();
        assertEquals(IntroductionScreenActivity.class.getName(), launchAndGetTarget().getComponent().getClassName());
    }

    @Test
    public void aUserWhoAcceptedTheLegacyTermsIsUpgradedAndGoesToTheOverview() throws Exception {
        TermsOfServiceProvider terms = ScreensTestSupport.terms();
        repository.setIdentityRegistered();
        repository.setShouldShowIntroductionScreen(false);

        // The old flag in the repository, no identifier yet.
        repository.acceptedTermsOfService().set(true);
        assertEquals(OverviewActivity.class.getName(), launchAndGetTarget().getComponent().getClassName());
        // The launcher rewrites acceptance as a fixed legacy identifier in ExtendSettings. The
        // provider then reports the legacy privacy policy as the accepted text.
        assertEquals("legacy_2014-7-21", settings.acceptedTermsOfServiceIdentifier().get().orNull());
        assertEquals(ScreensTestSupport.rawText(com.meltelio.android.common.R.raw.legacy_privacy_policy),
                terms.getAcceptedText(Document.PRIVACY_POLICY));

        // The old "legacy" identifier is upgraded as well.
        settings.acceptedTermsOfServiceIdentifier().set("legacy");
        // Clearing the boolean means only the bare "legacy" identifier can drive this second
        // upgrade.
        repository.acceptedTermsOfService().set(false);
        assertEquals(OverviewActivity.class.getName(), launchAndGetTarget().getComponent().getClassName());
        assertEquals("legacy_2014-7-21", settings.acceptedTermsOfServiceIdentifier().get().orNull());
    }

    private static Intent launchAndGetTarget() {
        // A new launcher is built on every call, so one test can route several times after
        // changing state in between.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * Refuses reading /dev/tun and allows everything else.
     */
    private static class HideTunDevice extends SecurityManager {
        /**
         * Only this exact path is refused. The resulting SecurityException is what SystemUtils
         * counts as the device being absent, while every other read passes.
         */
        @Override
        public void checkRead(String file) {
            if ("/dev/tun".equals(file)) {
                throw new SecurityException("hidden by the test");
            }
        }

        /**
         * An empty body allows every permission, including the RuntimePermission check in
         * System.setSecurityManager(null). Without it the manager could not be removed again.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        /**
         * The context-taking overload is overridden as well, so no permission check through either
         * form can throw.
         */
        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}
