package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The VPN overlay is injected through the graph (its key is in ExtendModule's list), records that
 * it was seen, and its button closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnAboutOverlayActivityTest {

    @Test
    public void overlayIsMarkedSeenAndItsButtonClosesIt() {
        ExtendSettings settings = DaggerInjector.graph().get(ExtendSettings.class);
        assertFalse(settings.seenVpnOverlay().get().or(false));

        ActivityController<VpnAboutOverlayActivity> controller = Robolectric.buildActivity(VpnAboutOverlayActivity.class).setup();
        assertTrue(settings.seenVpnOverlay().get().or(false));

        controller.get().findViewById(com.meltelio.android.onavoics.R.id.button).performClick();
        assertTrue(controller.get().isFinishing());
    }
}
