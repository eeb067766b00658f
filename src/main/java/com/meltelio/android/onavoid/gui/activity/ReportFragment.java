/*
 * Shows a usage report made of two web views, a chart and an app list, and hides a progress pane
 * once both have loaded. Each view gets the fragment arguments and a readiness Runnable. Each
 * Runnable sets its own flag and calls maybeFinishLoading, which acts only when both flags are
 * true. The fade-out then runs on the UI thread, with a redraw of the report before and after the
 * pane is hidden.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.ReportAppListView;
import com.meltelio.android.onavoid.gui.ReportChartView;
import com.meltelio.android.onavoid.gui.ReportWebView;

/**
 * Displays an HTML report made of a chart and a top app list.
 *
 */
public class ReportFragment extends Fragment {
    /**
     * Set to true by chartReadyRunnable and never cleared in this class.
     */
    private boolean chartReady = false;
    private final Runnable chartReadyRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.d("chart ready");
            chartReady = true;
            maybeFinishLoading();
        }        
    };

    private boolean appListReady = false;
    private final Runnable appListReadyReadyRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.d("app list ready");
            appListReady = true;
            maybeFinishLoading();
        }        
    };

    public ReportFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("Called");
        View result = inflater.inflate(R.layout.report_layout,
                container, false);
        LinearLayout chartHolder = (LinearLayout) result.findViewById(R.id.chart);
        chartHolder.addView(createChartView());

        LinearLayout appListHolder = (LinearLayout) result.findViewById(R.id.app_list);
        appListHolder.addView(createAppListView());

        return result;
    }

    private void redrawReport() {
        View parent = getView();
        if (parent != null) {
            View reportHolder = parent.findViewById(R.id.report);
            if (reportHolder != null) {
                reportHolder.invalidate();
            }
        }
    }

    /**
     * Whichever readiness callback arrives second triggers the fade. The work is posted through
     * runOnUiThread so it touches views on the UI thread, whatever thread the callback ran on.
     * With no activity or no view, nothing happens.
     */
    private void maybeFinishLoading() {
        if (chartReady && appListReady) {
            Logger.dfmt("activity=%s", getActivity());
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        redrawReport(); // redraw before and after hiding the progress pane
                        final View root = getView();
                        if (root == null) {
                            return;
                        }
                        final View progressPane = root.findViewById(R.id.progressPane);
                        // The pane is drawn on a hardware layer during the alpha fade, and the
                        // layer is released when the animation ends.
                        progressPane.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        // Example: the fade waits 200 ms and then lasts 500 ms, so the pane is
                        // gone about 700 ms after both parts are ready.
                        progressPane.animate().
                            alpha(0f).
                            setStartDelay(200).
                            setDuration(500).
                            setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    progressPane.setLayerType(View.LAYER_TYPE_NONE, null);
                                    // GONE after the fade removes the pane, so it no longer covers
                                    // the report or takes touches.
                                    progressPane.setVisibility(View.GONE);
                                    redrawReport();
                                }
                            });
                    }
                });
            }
        }
    }

    /**
     * Protected, so subclasses may override it; the fragment arguments go to load to choose the
     * report data.
     */
    protected ReportWebView createAppListView() {
        ReportWebView appList = new ReportAppListView(getActivity(), appListReadyReadyRunnable).load(getArguments());
        appList.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return appList;
    }

    protected ReportWebView createChartView() {
        ReportWebView chartWebView = new ReportChartView(getActivity(), chartReadyRunnable).load(getArguments());
        chartWebView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return chartWebView;
    }
}
