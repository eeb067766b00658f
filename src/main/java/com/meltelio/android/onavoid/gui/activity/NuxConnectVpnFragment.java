/*
 * First-run screen that asks the user to connect the VPN. onCreate injects Bus and EagerEventer
 * and records that the page was shown. The Continue button records acceptance and launches
 * PreVpnActivity, set to confirm immediately and then open OverviewActivity with the "nux"
 * initiator. It then posts ContinueClickedEvent on the bus for any subscriber.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.storage.EagerEventer;
import com.meltelio.android.onavoics.R;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class NuxConnectVpnFragment extends Fragment {

    /**
     * Marker with no payload, posted on the bus when Continue is tapped.
     */
    public static class ContinueClickedEvent {}

    @Inject Bus bus;
    @Inject EagerEventer eagerEventer;

    public static NuxConnectVpnFragment newInstance() {
        return new NuxConnectVpnFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection must come first, because eagerEventer is used a few lines below and stays null
        // until injected.
        DaggerInjector.inject(this);
        super.onCreate(savedInstanceState);

        eagerEventer.addEvent("connect_to_vpn_request_page");
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.frag_nux_connect_vpn, container, false);
        assert result != null;

        result.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eagerEventer.addEvent("connect_to_vpn_request_ok");

                // Starts the VPN preparation flow from this fragment's activity, pointing it at
                // OverviewActivity as the screen to reach afterwards.
                NuxConnectVpnFragment.this.startActivity(PreVpnActivity.intent(getActivity())
                        .confirmImmediately()
                        .withTargetActivityClass(OverviewActivity.class)
                        .withInitiator("nux")
                        .build());

                // Posted after startActivity, so subscribers learn of the click once the VPN flow
                // has already been launched.
                bus.post(new ContinueClickedEvent());
            }
        });

        return result;
    }

}
