/*
 * First-run welcome screen. On creation it injects Bus and EagerEventer and logs the
 * "installation_page" event. Its next button logs "installation_page_ok" and posts
 * ContinueClickedEvent so the host can advance. Unlike the VPN page, it starts no activity itself.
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

public class NuxWelcomeFragment extends Fragment {

    /**
     * A separate type from NuxConnectVpnFragment.ContinueClickedEvent, so subscribers can tell
     * which page was completed.
     */
    public static class ContinueClickedEvent {}

    @Inject Bus bus;
    @Inject EagerEventer eagerEventer;

    public static NuxWelcomeFragment newInstance() {
        return new NuxWelcomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inject before use, because eagerEventer is read just below in this method.
        DaggerInjector.inject(this);
        super.onCreate(savedInstanceState);

        eagerEventer.addEvent("installation_page");
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.frag_nux_welcome, container, false);
        assert result != null;

        result.findViewById(R.id.how_it_works_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eagerEventer.addEvent("installation_page_ok");

                bus.post(new ContinueClickedEvent());
            }
        });

        return result;
    }

}
