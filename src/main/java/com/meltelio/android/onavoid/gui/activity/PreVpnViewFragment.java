/*
 * Shows the screen that asks the user to approve the platform VPN, then starts the local VPN
 * service and moves on to a target activity. newInstance packs the display and navigation options
 * into a Serializable in the arguments Bundle, and onCreate reads them back; every other method
 * depends on that field being set. Either onCreate (in immediate mode) or the approve button calls
 * startVpnAndCheckForPermissions. That method starts the platform consent activity with request
 * 144 or, if no consent is needed, starts the VPN at once. All paths end in navigateAndFinish or
 * finishActivityIfNeeded, which close the host only when the options ask for it.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.storage.EagerEventer;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SystemUtils;
import com.meltelio.android.common.utils.UiEventLogger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.DelayDialog;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.android.onavoid.utils.NoVpnUtils;
import com.squareup.otto.Bus;

import java.io.Serializable;
import java.util.Date;

import javax.inject.Inject;

/**
 * Asks the user to approve the VPN, starts the VPN connection once approved and then
 * navigates to the target activity.
 */
public class PreVpnViewFragment extends Fragment {

    /**
     * Posted on the Otto bus when the connecting dialog's delay ends, after the VPN start intent
     * has been sent; it carries no data.
     */
    public static class VpnApprovedEvent {}


    /**
     * Options for one fragment instance, kept as a single Serializable in the arguments. A null
     * targetActivity means no activity is started afterward; a null title keeps the layout's own
     * title.
     */
    private static class PreVpnFragmentParameters implements Serializable {
        public final CharSequence title;
        public final boolean showPrivacy;
        public final boolean showSkip;
        public final boolean showBars;
        public final Class<?> targetActivity;
        public final String analyticsPrefix;
        public final boolean shouldConfirmImmediately;
        public final boolean shouldFinishActivity;
        public final String initiatedBy;


        public PreVpnFragmentParameters(CharSequence title, boolean showPrivacy, boolean showSkip,
                                        boolean showBars, Class<?> targetActivity, String analyticsPrefix,
                                        boolean shouldConfirmImmediately, boolean shouldFinishActivity,
                                        String initiatedBy) {
            super();
            this.title = title;
            this.showPrivacy = showPrivacy;
            this.showSkip = showSkip;
            this.showBars = showBars;
            this.targetActivity = targetActivity;
            // A null prefix becomes empty, so track never passes null as the prefix.
            this.analyticsPrefix = analyticsPrefix == null ? "" : analyticsPrefix;
            this.shouldConfirmImmediately = shouldConfirmImmediately;
            this.shouldFinishActivity = shouldFinishActivity;
            this.initiatedBy = initiatedBy;
        }

    }

    public static final int ACTIVITY_START_VPN_REQUEST_CODE = 145;

    private static final String PRE_VPN_FRAGMENT_PARAMETERS_EXTRA = "PreVpnFragmentParametersParametersExtra";

    /**
     * Set while the connecting dialog is showing; finishActivityIfNeeded dismisses it and clears
     * this field before finishing the activity.
     */
    private DelayDialog connectingVpnDialog = null;
    @Inject EagerEventer eagerEventer;
    @Inject    Bus bus;


    /**
     * Reads mPreVpnFragmentParameters, so it must not run before onCreate.
     */
    private void track(String event) {
        Eventer.placeholder(mPreVpnFragmentParameters.analyticsPrefix, event);
    }

    /**
     * Example: shouldConfirmImmediately true with a null targetActivity makes the fragment ask for
     * consent during onCreate, show no layout, and start no activity after the answer.
     */
    public static PreVpnViewFragment newInstance(CharSequence title, boolean showPrivacy, boolean showSkip,
                                                 boolean showBars, Class<?> targetActivity,
                                                 String analyticsPrefix, Runnable onVpnApproval,
                                                 boolean shouldConfirmImmediately, boolean shouldFinishActivity, String initiatedBy) {
        PreVpnViewFragment result = new PreVpnViewFragment();
        Bundle b = new Bundle();
        b.putSerializable(PRE_VPN_FRAGMENT_PARAMETERS_EXTRA, new PreVpnFragmentParameters(title,
                showPrivacy, showSkip, showBars, targetActivity, analyticsPrefix,
                shouldConfirmImmediately, shouldFinishActivity, initiatedBy));
        result.setArguments(b);
        // The callback lives only in this field, not in the Bundle, so an instance rebuilt by the
        // framework from its arguments has null here; the dialog callback checks for null before
        // running it.
        result.mOnVpnApproval = onVpnApproval;
        return result;
    }

    private PreVpnFragmentParameters mPreVpnFragmentParameters = null;

    private Runnable mOnVpnApproval = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so eagerEventer and bus are set before the
        // immediate start below can need them.
        DaggerInjector.inject(this);
        super.onCreate(savedInstanceState);
        // Both the arguments and the stored options must be present; a fragment not made through
        // newInstance fails here with a NullPointerException from checkNotNull.
        mPreVpnFragmentParameters = Preconditions.checkNotNull((PreVpnFragmentParameters) Preconditions.checkNotNull(getArguments()).getSerializable(PRE_VPN_FRAGMENT_PARAMETERS_EXTRA));
        // In immediate mode the consent flow starts here, before any view exists, and onCreateView
        // then skips the layout.
        if (mPreVpnFragmentParameters.shouldConfirmImmediately) {
            Logger.dfmt("immediately showing confirmation dialog");
            startVpnAndCheckForPermissions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        // Immediate mode falls back to Fragment's default, which gives no view, so no buttons are
        // wired and the consent result alone decides what happens next.
        if (mPreVpnFragmentParameters.shouldConfirmImmediately) {
            Logger.dfmt("shouldConfirmImmediately=true, not creating a view");
            result = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            eagerEventer.addEvent("reconnect_to_vpn_request_page");
            Logger.dfmt("Called. showPrivacy=%s, showSkip=%s, showBars=%s, message=%s",
                        mPreVpnFragmentParameters.showPrivacy, mPreVpnFragmentParameters.showSkip, mPreVpnFragmentParameters.showBars,
                        mPreVpnFragmentParameters.title);
            result = inflater.inflate(R.layout.pre_vpn_layout,
                    container, false);
            // Approve runs the same consent path as immediate mode, after logging the tap.
            result.findViewById(R.id.approve_button).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            eagerEventer.addEvent("reconnect_to_vpn_request_ok");
                            Logger.i("Approve Button Clicked");
                            track("ApproveButton");
                            startVpnAndCheckForPermissions();
                        }
                    });
            if (mPreVpnFragmentParameters.title != null) {
                Logger.dfmt("Overriding title: %s", mPreVpnFragmentParameters.title);
                TextView titleText = (TextView) result.findViewById(R.id.title);
                titleText.setText(mPreVpnFragmentParameters.title);
            }
            ImageView separatorBar1 = (ImageView) result.findViewById(R.id.separator_bar);
            ImageView separatorBar2 = (ImageView) result.findViewById(R.id.separator_bar_2);
            separatorBar1.setVisibility(mPreVpnFragmentParameters.showBars ? View.VISIBLE : View.GONE);
            separatorBar2.setVisibility(mPreVpnFragmentParameters.showBars ? View.VISIBLE : View.GONE);
            TextView securityTextView = (TextView) result.findViewById(R.id.pre_vpn_security_message_2);
            if (mPreVpnFragmentParameters.showPrivacy) {
                // LinkMovementMethod makes links in the privacy text respond to taps.
                securityTextView.setMovementMethod(LinkMovementMethod.getInstance());
                securityTextView.setVisibility(View.VISIBLE);
            } else {
                securityTextView.setVisibility(View.GONE);
            }
            View notNowView = result.findViewById(R.id.not_now);
            // Skip bypasses consent entirely: it goes straight to navigateAndFinish, so the VPN is
            // not started.
            if (mPreVpnFragmentParameters.showSkip) {
                notNowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        track("Skip");
                        navigateAndFinish();
                    }
                });
                notNowView.setVisibility(View.VISIBLE);
            } else {
                notNowView.setVisibility(View.GONE);
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.dfmt("PreVpnViewFragment.onActivityResult: requestCode=%s, resultCode=%s, data=%s",
                    requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // 144 is the request code passed to startActivityForResult in
        // startVpnAndCheckForPermissions; other codes get only the superclass call above.
        if (requestCode == 144) {
            // Approval is read back from LocalVpnService rather than from resultCode, and that
            // result is logged with initiatedBy.
            boolean vpnIsApproved = LocalVpnService.isVpnApproved(getActivity());
            eagerEventer.addEvent("connect_to_vpn_approval_result", ImmutableMap.of(
                    "vpn_approval_result", Boolean.valueOf(vpnIsApproved),
                    "initiated_by", mPreVpnFragmentParameters.initiatedBy));
            if (vpnIsApproved) {
                Logger.dfmt("VPN Approved, resultCode=%s. Starting LocalVpnService.", resultCode);
                track("VPNDialogOKTapped");
                // The approval time is stored as epoch milliseconds before the VPN is started.
                SystemRepository.getInstance().setLastVpnApprovalTime(new Date().getTime());
                vpnServiceConnectVpn();
                navigateAndFinish();
            } else {
                Logger.dfmt("VPN refused, resultCode=%s. Not starting the VPN connection.", resultCode);
                Toast.makeText(getActivity(), "Couldn't start VPN", Toast.LENGTH_SHORT).show();
                track("VPNDialogCancelTapped");
                UiEventLogger.trackUi(UiEventLogger.UiElement.COMPRESSION_SERVICE, UiEventLogger.UiEvent.VPN_UNAPPROVED);
                // A refusal still navigates, so the user reaches the target activity without the
                // VPN being started here.
                navigateAndFinish();
            }
        }
    }


    /**
     * Requests the target activity first, when one is set, and only then finishes the host if
     * configured.
     */
    private void navigateAndFinish() {
        Logger.dfmt("called, targetActivity=%s", mPreVpnFragmentParameters.targetActivity);
        if (mPreVpnFragmentParameters.targetActivity != null) {
            Intent navigateToTargetActivityIntent = new Intent(getActivity(), mPreVpnFragmentParameters.targetActivity);
            startActivity(navigateToTargetActivityIntent);
        }
        finishActivityIfNeeded();
    }

    private void finishActivityIfNeeded() {
        // Without shouldFinishActivity, the host and any showing dialog are left as they are.
        if (mPreVpnFragmentParameters.shouldFinishActivity) {
            if(connectingVpnDialog != null){ // make sure no window will leak
                connectingVpnDialog.dismiss();
                connectingVpnDialog = null;
            }
            // A second call while the activity is already finishing does nothing here.
            if (!getActivity().isFinishing()) {
                Logger.d("Finishing the activity "+getActivity());
                getActivity().finish();
            }
        }
    }

    /**
     * Shows the connecting dialog for 2000 ms. When it ends, VpnApprovedEvent is posted, the
     * approval callback runs and the host is finished if configured. Callers run
     * navigateAndFinish right afterwards, and that may dismiss the dialog before the delay is
     * over.
     */
    private void connectingVpnDialogAndExit(){
        Logger.d("called");
        //show connecting VPN dialog for a while before closing.
        connectingVpnDialog = new DelayDialog(getActivity(),
                R.string.saving_service,
                R.string.connecting_vpn,
                new Runnable() {
                    @Override
                    public void run() {
                        bus.post(new VpnApprovedEvent());
                        if (mOnVpnApproval != null) {
                            mOnVpnApproval.run();
                        }
                        finishActivityIfNeeded();
                    }
                }).show(2000L);
    }

    /**
     * Public entry to the consent flow. After the tun device check, LocalVpnService supplies a
     * prepare intent: non-null means the user must still consent, null means consent already
     * exists and the VPN starts at once.
     */
    public void startVpnAndCheckForPermissions() {
        Logger.dfmt("called, activity=%s", getActivity());
        NoVpnUtils.checkForTunDevice(getActivity());
        Intent dialogRequiredIntent = LocalVpnService.getPrepareVpnIntent(getActivity());
        if (dialogRequiredIntent != null) {
            Logger.dfmt("Starting VPN confirmation dialog, intent=%s", dialogRequiredIntent);
            try{
                startActivityForResult(dialogRequiredIntent, 144);
            } catch (ActivityNotFoundException e) {
                Logger.e(e, "VPN is unavailable on this system");

                // Records the SystemUtils.getProcVersion value with the event, since no consent
                // activity exists on this device.
                Eventer.placeholder("no_vpn_approval_activity", SystemUtils.getProcVersion());

                // tells the user that VPN is unavailable.
                Intent startNoVpnActivity = new Intent(getActivity(), NoVpnActivity.class);
                startActivity(startNoVpnActivity);
                // Only the host is finished here; targetActivity is not started on this path.
                finishActivityIfNeeded();
            }
        } else {
            Logger.i("Already approved, starting LocalVpnService");
            // Same sequence as an approved consent result, minus the approval tracking and stored
            // timestamp.
            vpnServiceConnectVpn();
            navigateAndFinish();  // send the user to the target activity if needed
        }
    }

    /**
     * Shared by both approval paths: sends the start intent to LocalVpnService, then shows the
     * connecting dialog whose delayed callback posts VpnApprovedEvent.
     */
    private void vpnServiceConnectVpn() {
        Logger.d("called");
        // fire a VPN Start event
        LocalVpnService.sendVpnStartIntent(getActivity());

        connectingVpnDialogAndExit();
    }
}
