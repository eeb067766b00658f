/*
 * Phone overview screen: the top container shows an OverviewWebView, and the bottom container
 * shows one of three web views, picked by VPN approval and by the bytes saved so far this month.
 * Both views are refreshed on resume, on VPN state broadcasts received while resumed, and when a
 * sync finishes. On pause the fragment unregisters its receiver and logs an "overview_page" event
 * with the time since the last resume. Eventer is injected in onCreate, and the views are built in
 * onCreateView, so both must have run before updateViews or onPause.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.DateUtils;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.OverviewWebView;
import com.meltelio.android.onavoid.gui.SchwagWebView;
import com.meltelio.android.onavoid.gui.TipsWebView;
import com.meltelio.android.onavoid.gui.VpnNotApprovedWebView;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;

import java.util.Date;

import javax.inject.Inject;

public class OverviewPhoneFragment extends Fragment implements SyncFinishedListener {
  @Inject
  Eventer eventer;
  /**
   * Stays null until the first updateBottomView; its runtime class decides whether the next update
   * reuses it or replaces it.
   */
  View currentBottomView = null; 	//current bottom view: vpn-not-approved, schwag or tips
  private OverviewWebView overview;
  private long resumeTimestamp;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DaggerInjector.inject(this);
  }
  
  /**
   * Registered only between onResume and onPause, so broadcasts that arrive while paused cause no
   * refresh.
   */
  private final BroadcastReceiver vpnStateChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Logger.dfmt("action=%s, extra=%s", intent.getAction(), intent.getSerializableExtra("vpn_state")); //just for debug
      updateViews();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.overview_phone_fragment_layout, container, false);
    overview = new OverviewWebView(getActivity());
    updateViewInContainer(result, R.id.overview, overview);
    return result;
  }

  private boolean currentBottomViewTypeIs(Class<?> clazz) {
    // Compares exact classes, so a subclass instance does not match, and a null view never
    // matches.
    return this.currentBottomView!=null && this.currentBottomView.getClass().equals(clazz);
  }
  
  private void changeBottomView(View newView) { 
    currentBottomView=newView;
    // getView() is the root built in onCreateView, so this only works once the fragment's view
    // exists.
    updateViewInContainer(getView(), R.id.filler, newView);
  }

  /**
   * An unapproved VPN always shows the not-approved view. An approved VPN shows the schwag view
   * when monthly savings exceed 512 KiB, and tips otherwise; an existing view of the right type is
   * kept, so only the schwag view gets reloaded.
   */
  private void updateBottomView() {	   
    final boolean vpnApproved = LocalVpnService.isVpnApproved(getActivity());
    if (!vpnApproved) {
  	  if (!currentBottomViewTypeIs(VpnNotApprovedWebView.class))
  		  changeBottomView(new VpnNotApprovedWebView(getActivity()));
    }
    else {
      long savedBytes = getSavedBytes();
      // The limit is 524,288 bytes: saving exactly 524,288 bytes shows tips, while 524,289 bytes
      // shows the schwag view.
      if (savedBytes > 512L * 1024) {
        if (currentBottomViewTypeIs(SchwagWebView.class))
         ((SchwagWebView)currentBottomView).load(savedBytes);
        else
          changeBottomView(new SchwagWebView(getActivity()).load(savedBytes));
      } else {
        if (!currentBottomViewTypeIs(TipsWebView.class))
          changeBottomView(turnOffHardwareAcceleration(new TipsWebView(getActivity())));
      }
    }
  }

  private View turnOffHardwareAcceleration(View view) {
    // A null paint is passed, so the view is drawn into a software layer with default layer
    // settings.
    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    return view;
  }

  private long getSavedBytes() {
    // The window runs from the start of the current month up to the present moment.
    Date now = new Date();
    Date monthStart = DateUtils.startOfMonth(now);
    return new SavingStatsRetriever(getActivity()).getTotalSavedBytes(monthStart, now);
  }

  private void updateViewInContainer(View rootView, int parentId, View view) {
    LinearLayout container = (LinearLayout) rootView.findViewById(parentId);
    // Clearing the container first leaves exactly one child in it after each update.
    container.removeAllViews();
    container.addView(view);
  }

  @Override
  public void onResume() {
    Logger.d("called");
    super.onResume();
    registerReceiver();
    // The receiver is registered before the refresh, so a state change arriving during the refresh
    // still triggers another update.
    updateViews();
    resumeTimestamp = System.currentTimeMillis();
  }

  @Override
  public void onPause() {
    Logger.d("called");
    super.onPause();
    unregisterReceiver();
    // Measured from the timestamp set in the most recent onResume.
    long timeSpent = System.currentTimeMillis() - resumeTimestamp;
    eventer.addEvent("overview_page", 
      ImmutableMap.<String, Object>of("time_spent_ms", timeSpent,
        	  			 "platform_type", "phone",
        	  			 "any_savings", true));
  }

  public void updateViews() {
    Logger.d("called");
    // The overview is reloaded on every call; the bottom view is replaced only when its required
    // type changes.
    overview.load();
    updateBottomView();
  }

  private void registerReceiver() {
    getActivity().registerReceiver(vpnStateChangeReceiver, LocalVpnService.createVpnStateChangeFilter());
    Logger.dfmt("receivers registered");
  }

  private void unregisterReceiver() {
    getActivity().unregisterReceiver(vpnStateChangeReceiver);
    Logger.dfmt("receivers unregistered");
  }

  @Override
  public void onSyncFinished() {
    // A finished sync refreshes the same views as a resume does.
    updateViews();
  }
}
