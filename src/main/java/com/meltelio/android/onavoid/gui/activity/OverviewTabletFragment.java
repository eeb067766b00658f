/*
 * Tablet overview: the fragment's whole view is a single OverviewWebView, with no bottom view and
 * no VPN receiver. The time between onResume and onPause is reported as an "overview_page" event
 * with platform "tablet". Content loads only when loadData is called, which needs onCreateView to
 * have created the web view first.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.onavoid.gui.OverviewWebView;

import javax.inject.Inject;

public class OverviewTabletFragment extends Fragment {
  private OverviewWebView overview;
  private long resumeTimestamp;
  @Inject
  Eventer eventer;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DaggerInjector.inject(this);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    overview = new OverviewWebView(getActivity());
    return overview;
  }
  
  public void onResume() {
    super.onResume();
    resumeTimestamp = System.currentTimeMillis();
  };
  
  public void onPause() {
    // The elapsed time is computed before super.onPause, from the timestamp set by the last
    // onResume.
    long timeSpent = System.currentTimeMillis() - resumeTimestamp;
    
    eventer.addEvent("overview_page", 
        ImmutableMap.<String, Object>of("time_spent_ms", timeSpent,
                                        "platform_type", "tablet"));
    super.onPause();
  };
  
  public void loadData() {
    // Fails if called before onCreateView, while overview is still null.
    overview.load();
  }
}
