/*
 * Walks the pre-VPN activity through each answer to the consent request under Robolectric. Intents
 * come from PreVpnActivity's builder; startImmediate asks for consent at once. The answer is fed
 * back through receiveResult, after setPrepareResult(null) so that a later prepare call sees the
 * VPN as approved. Each outcome is read from the stored approval time, the VPN start intents
 * counted among started services, the next started activity, and whether the screen finishes.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.notification.NotificationIds;
import com.meltelio.android.onavoid.gui.notification.ServicePausedNotification;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Asking for the VPN consent and what follows each answer. Robolectric's
 * VpnService.prepare() answers with a consent intent until setPrepareResult(null).
 */
@RunWith(RobolectricTestRunner.class)
public class PreVpnActivityTest {

    @Test
    public void approvedTheActivityStoresTheTimeStartsTheVpnAndOpensItsTarget() {
        Activity preVpn = startImmediate();
        IntentForResult consent = shadowOf(preVpn).getNextStartedActivityForResult();
        // The consent intent is the one LocalVpnService builds, started for a result with request
        // code 144; receiveResult below answers it.
        assertEquals(LocalVpnService.getPrepareVpnIntent(preVpn), consent.intent);
        assertEquals(144, consent.requestCode);
        // The screen stays open while the consent dialog is showing.
        assertFalse(preVpn.isFinishing());

        ShadowVpnService.setPrepareResult(null);
        // Taken before the result arrives, so the stored approval time can be bounded from below.
        long before = System.currentTimeMillis();
        shadowOf(preVpn).receiveResult(consent.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertTrue(SystemRepository.getInstance().getLastVpnApprovalTime() >= before);
        assertEquals(1, vpnStartIntents());
        assertEquals(OverviewActivity.class.getName(), shadowOf(preVpn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preVpn.isFinishing());
    }

    @Test
    public void refusedTheVpnStaysOffAndTheTargetStillOpens() {
        Activity preVpn = startImmediate();
        IntentForResult consent = shadowOf(preVpn).getNextStartedActivityForResult();

        shadowOf(preVpn).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        assertEquals("Couldn't start VPN", ShadowToast.getTextOfLatestToast());
        // No approval is stored in this test, and the repository then reports -1.
        assertEquals(-1, SystemRepository.getInstance().getLastVpnApprovalTime());
        assertEquals(0, vpnStartIntents());
        assertEquals(OverviewActivity.class.getName(), shadowOf(preVpn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preVpn.isFinishing());
    }

    @Test
    public void notNowOpensTheTargetWithoutAskingAndAfterARestartTheTitleSaysSo() {
        // Approved before this boot: the screen says the phone restarted.
        SystemRepository.getInstance().setLastVpnApprovalTime(0);
        Activity preVpn = Robolectric.buildActivity(PreVpnActivity.class, PreVpnActivity.intent(RuntimeEnvironment.getApplication())
                .withTargetActivityClass(OverviewActivity.class).build()).setup().get();
        assertEquals(preVpn.getString(R.string.pre_vpn_title_recently_restarted),
                ((TextView) preVpn.findViewById(R.id.title)).getText().toString());
        // Without confirmImmediately, nothing starts when the screen opens; it waits for a button.
        assertNull(shadowOf(preVpn).getNextStartedActivity());

        preVpn.findViewById(R.id.not_now).performClick();

        // The target only: no consent asked, no VPN started.
        assertEquals(OverviewActivity.class.getName(), shadowOf(preVpn).getNextStartedActivity().getComponent().getClassName());
        // A second read returns null, so the button started exactly one activity.
        assertNull(shadowOf(preVpn).getNextStartedActivity());
        assertEquals(0, vpnStartIntents());
        assertTrue(preVpn.isFinishing());
    }

    @Test
    public void withoutTheSystemsVpnDialogTheNoVpnScreenShows() {
        // The system's consent dialog, which this device lacks.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        // With activity checks on, Robolectric refuses to start an intent that resolves to no
        // registered activity, so the consent dialog above cannot open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity preVpn = startImmediate();

        assertEquals(NoVpnActivity.class.getName(), shadowOf(preVpn).getNextStartedActivity().getComponent().getClassName());
        // Only the no-VPN screen opens; the target is not started in this case.
        assertNull(shadowOf(preVpn).getNextStartedActivity());
        assertTrue(preVpn.isFinishing());
    }

    @Test
    public void fromThePausedNotificationApprovingStartsTheVpn() {
        Context app = RuntimeEnvironment.getApplication();
        new ServicePausedNotification(app).show();
        Notification paused = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationIds.SERVICE_NOTIFICATION_ID);
        // The notification's saved intent is what a tap would deliver, so the screen is opened the
        // same way.
        Activity preVpn = Robolectric.buildActivity(PreVpnActivity.class, shadowOf(paused.contentIntent).getSavedIntent())
                .setup().get();

        // The approve button sends the consent request, which is read back as the next activity
        // started for a result.
        preVpn.findViewById(R.id.approve_button).performClick();
        IntentForResult consent = shadowOf(preVpn).getNextStartedActivityForResult();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(preVpn).receiveResult(consent.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertEquals(1, vpnStartIntents());
    }

    private static Activity startImmediate() {
        Activity preVpn = Robolectric.buildActivity(PreVpnActivity.class, PreVpnActivity.intent(RuntimeEnvironment.getApplication())
                .confirmImmediately().withTargetActivityClass(OverviewActivity.class).withInitiator("test").build())
                .setup().get();
        // Runs queued main-thread work, so the consent request is in place before callers read it.
        ShadowLooper.idleMainLooper();
        return preVpn;
    }

    private static int vpnStartIntents() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        // Drains the whole started-service queue, so a later call counts only services started
        // afterwards; other services are dropped uncounted.
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            // Each queued service intent must carry a component, or getClassName is called on
            // null.
            if (LocalVpnService.class.getName().equals(intent.getComponent().getClassName()) && "VPN_START".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
