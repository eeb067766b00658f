/*
 * Base activity for fragment screens. It enables the action bar home button, and from each resume
 * until the next pause it sends the VPN start intent and runs shake detection. Options menu setup
 * and item handling are passed to OptionsMenuHelper.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.meltelio.android.common.rageshake.RageShake;
import com.meltelio.android.onavoid.gui.OptionsMenuHelper;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;

public class BaseFragmentActivity extends FragmentActivity {

    protected final OptionsMenuHelper optionsMenuHelper = new OptionsMenuHelper(this);
    private RageShake rageShake;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        rageShake = new RageShake(this);
    }

    /**
     * The empty body doesn't call super, so nothing is written to the bundle, not even the
     * framework's own view and fragment state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so returning to any screen built on this class asks for the VPN
        // service again.
        LocalVpnService.sendVpnStartIntent(this);
        rageShake.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        rageShake.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenuHelper.addButtons(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        optionsMenuHelper.onOptionsItemSelected(item);
        // The helper's result isn't used; the event always goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
