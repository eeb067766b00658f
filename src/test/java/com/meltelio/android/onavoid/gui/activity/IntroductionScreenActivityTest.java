/*
 * Drives the first-run activity under Robolectric against a local BackEndServer. Each test writes
 * the server's base URL into SystemRepository before the activity is built, so registration goes
 * to that server. The first test walks the outer pager from the slides through welcome and terms
 * to the connect page, then checks the intent it sends to ask for the VPN. The other two run
 * PreVpnActivity directly to approve the VPN. They then idle the main looper until the intro
 * finishes or a retry dialog shows. setUp starts the server and tearDown stops it, so each test
 * begins with a running server.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.meltelio.android.common.gui.TextViewerFragment;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.stubs.server.BackEndServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-run flow, page by page, then the VPN approval, the registration against the
 * back end's stand-in and the way on to the overview.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroductionScreenActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and its own
     * record of registered devices.
     */
    private final BackEndServer server = new BackEndServer();
    private IntroductionScreenActivity intro;
    /**
     * Its current item is the intro step: 0 slides, 1 welcome, 2 terms, 3 connect, as the
     * assertions below check.
     */
    private ViewPager pages;

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // This must happen before the activity is built, so any request the activity makes goes to
        // this server.
        SystemRepository.getInstance().setWebApiUrl(server.getBaseUrl());
        // setup() runs the activity through create, start and resume, so its views exist for
        // findViewById.
        intro = Robolectric.buildActivity(IntroductionScreenActivity.class).setup().get();
        pages = (ViewPager) intro.findViewById(R.id.introduction_slides_pager);
    }

    @After
    public void tearDown() {
        // aFailedRegistrationOffersARetry stops and restarts the server itself, so this stops
        // whichever run is current at the end.
        server.stop();
    }

    @Test
    public void theFlowGoesThroughItsPagesToTheVpnApproval() throws Exception {
        // Slides: the page indicator shows the next button on the last slide only.
        ViewPager slides = (ViewPager) intro.findViewById(R.id.screen_zero_pager);
        // The next button belongs to the slides page, which is separate from the outer pager's own
        // buttons.
        View next = intro.findViewById(R.id.button_next);
        assertEquals(View.INVISIBLE, next.getVisibility());
        slides.setCurrentItem(1);
        assertEquals(View.INVISIBLE, next.getVisibility());
        // getCount() - 1 is the last slide, the only position where the button turns visible.
        slides.setCurrentItem(slides.getAdapter().getCount() - 1);
        assertEquals(View.VISIBLE, next.getVisibility());
        // A second tap before the page changes adds nothing.
        next.performClick();
        // If the second tap also advanced the pager, it would land on 2, not 1.
        next.performClick();
        // Page changes and anything the clicks posted only run once the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(1, pages.getCurrentItem());

        // Welcome.
        intro.findViewById(R.id.how_it_works_next_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pages.getCurrentItem());

        // Privacy policy first, then the terms tab; agreeing stores the current identifier.
        Fragment terms = currentPage();
        assertTrue(terms instanceof ExtendTermsOfServiceFragment);
        View termsView = terms.getView();
        assertTrue(termsView.findViewById(R.id.tab_privacy).isSelected());
        // Tab 0 shows the privacy policy, read from the common module's fallback raw resource. The
        // overlay being GONE shows no loading indicator is up.
        assertEquals(ScreensTestSupport.rawText(com.meltelio.android.common.R.raw.fallback_privacy_policy), shownText(terms, 0));
        assertEquals(View.GONE, termsView.findViewById(R.id.activity_indicator_overlay).getVisibility());
        termsView.findViewById(R.id.tab_terms).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(termsView.findViewById(R.id.tab_terms).isSelected());
        assertEquals(ScreensTestSupport.rawText(com.meltelio.android.common.R.raw.fallback_terms_of_service), shownText(terms, 1));
        // No idle is needed here: the identifier is stored and the pager moves to connect within
        // the click itself.
        termsView.findViewById(R.id.agree_and_continue).performClick();
        assertEquals(ScreensTestSupport.terms().getCurrentIdentifier(),
                ScreensTestSupport.settings().acceptedTermsOfServiceIdentifier().get().orNull());
        assertEquals(3, pages.getCurrentItem());

        // Connect: asks for the VPN at once and names the overview as the way on.
        intro.findViewById(R.id.button_continue).performClick();
        // getNextStartedActivity pops the earliest intent the shadow recorded and has not yet
        // returned.
        Intent preVpn = shadowOf(intro).getNextStartedActivity();
        assertEquals(PreVpnActivity.class.getName(), preVpn.getComponent().getClassName());
        // The extras are read by their string keys, the same ones the PreVpnActivity builder
        // writes in approveTheVpn.
        assertTrue(preVpn.getBooleanExtra("ExtraConfirmImmediately", false));
        assertEquals(OverviewActivity.class, preVpn.getSerializableExtra("ExtraTargetActivity"));
        assertEquals("nux", preVpn.getStringExtra("ExtraInitiatedBy"));
    }

    @Test
    public void afterApprovalTheDeviceRegistersAndTheLauncherOpensTheOverview() throws Exception {
        approveTheVpn();
        waitForTheIntroToFinish();

        // Exactly one device reached the server, so a single approval registers once.
        assertEquals(1, server.getDevices().size());
        SystemRepository repository = SystemRepository.getInstance();
        assertTrue(repository.isIdentityRegistered());
        assertFalse(repository.getShouldShowIntroductionScreen());

        // The intro hands off to the launcher rather than opening the overview itself. Building a
        // launcher from that intent then shows where it routes.
        Intent launcherIntent = shadowOf(intro).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcherIntent.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launcherIntent).setup().get();
        Intent overview = shadowOf(launcher).getNextStartedActivity();
        assertEquals(OverviewActivity.class.getName(), overview.getComponent().getClassName());
        // LauncherActivityTest checks that a normal launch leaves this extra out, so here it marks
        // arrival from the first-run flow.
        assertTrue(overview.getBooleanExtra(OverviewActivity.EXTRA_STARTED_FROM_NUX, false));
    }

    @Test
    public void aFailedRegistrationOffersARetry() throws Exception {
        // The server is down before approval, so the registration request cannot succeed.
        server.stop();
        approveTheVpn();

        // Polls for up to 15000 ms. ProgressDialog is an AlertDialog subclass, so it is excluded
        // to wait for the failure dialog rather than the registration's progress dialog.
        ScreensTestSupport.idleUntil(15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
            }
        });
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(intro.getString(R.string.registration_failed), shadowOf(retry).getTitle().toString());
        // A failed registration keeps the intro open and the intro flag set, so the next launch
        // would come back here.
        assertFalse(intro.isFinishing());
        assertTrue(SystemRepository.getInstance().getShouldShowIntroductionScreen());

        // The back end is up again.
        server.start(0);
        // The restarted server may have a new base URL, so it is written again before the retry.
        SystemRepository.getInstance().setWebApiUrl(server.getBaseUrl());
        // The positive button starts the registration again. The second attempt reaches the
        // restarted server.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTheIntroToFinish();
        assertEquals(1, server.getDevices().size());
        assertEquals(LauncherActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The user accepted the terms and approves the VPN from the connect page.
     */
    private void approveTheVpn() {
        // This path skips the terms page, so acceptance is stored directly as the terms page would
        // store it.
        ScreensTestSupport.settings().acceptedTermsOfServiceIdentifier().set(ScreensTestSupport.terms().getCurrentIdentifier());
        // A null prepare result means no system consent dialog is needed, so PreVpnActivity can
        // approve without one.
        ShadowVpnService.setPrepareResult(null);
        // Builds the same intent the connect page sends, as
        // theFlowGoesThroughItsPagesToTheVpnApproval checks.
        Activity preVpn = Robolectric.buildActivity(PreVpnActivity.class, PreVpnActivity.intent(intro)
                .confirmImmediately().withTargetActivityClass(OverviewActivity.class).withInitiator("nux").build())
                .setup().get();
        ShadowLooper.idleMainLooper();
        // PreVpnActivity finishes once it has approved, which is what lets the intro's
        // registration go ahead.
        assertTrue(preVpn.isFinishing());
    }

    /**
     * The registration's progress dialog stays for its 5 s before the result counts.
     */
    private void waitForTheIntroToFinish() throws Exception {
        // The 15000 ms bound is three times the progress dialog's stay, leaving room for the
        // registration request itself.
        ScreensTestSupport.idleUntil(15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return intro.isFinishing();
            }
        });
    }

    private Fragment currentPage() {
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + item id, and
        // by default the item id is the position.
        return intro.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.introduction_slides_pager + ":" + pages.getCurrentItem());
    }

    private static String shownText(Fragment terms, int tab) {
        // The terms fragment's own tab pager uses the same tag scheme: tab 0 is the privacy
        // policy, tab 1 the terms.
        Fragment viewer = terms.getChildFragmentManager().findFragmentByTag("android:switcher:" + com.meltelio.android.common.R.id.pager + ":" + tab);
        assertTrue(viewer instanceof TextViewerFragment);
        return ((TextView) viewer.getView().findViewById(com.meltelio.android.common.R.id.text)).getText().toString();
    }
}
