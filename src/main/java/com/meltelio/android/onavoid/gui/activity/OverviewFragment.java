/*
 * Fragment that shows the data-savings overview as a sticky-header list fed by an AppListAdapter.
 * Its fields are injected in onCreate, then onCreateView builds the list with the display period
 * stored in ExtendSettings and shapes a top banner by VPN approval. onResume re-reads the stored
 * period and repeats the banner check, and changePeriod stores a new period, passes it to the
 * adapter and fires the base class's event. Saving-bar widths are set by a one-shot pre-draw
 * listener, added again by onNewSavings, because they need measured sizes.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.stats.TotalStatsForRange;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import java.util.Map;

import javax.inject.Inject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class OverviewFragment extends OverviewFragmentBase{
    /**
     * Both injected fields stay null until DaggerInjector.inject runs in onCreate, and
     * onCreateView relies on them.
     */
    @Inject SizeFormatter mSizeFormatter;
    @Inject ExtendSettings mExtendSettings;

    /**
     * Holds the reconnect banner across calls so the same view can be removed and added back
     * without inflating it again.
     */
    private LinearLayout mTopLayout;
    private AppListAdapter mAppListAdapter;
    private LayoutInflater mInflater;
    private StickyListHeadersListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DaggerInjector.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.overview_frag, container, false);
        mInflater = inflater;
        mListView = (StickyListHeadersListView)v.findViewById(R.id.cycle_list_view);

        // The short suffix mode is set on the formatter before the adapter receives it.
        mSizeFormatter.setSuffixMode(SizeFormatter.SuffixMode.Short);
        // The stored setting is an ordinal, written by changePeriod, which CyclePeriod.getValue
        // turns back into a period.
        mAppListAdapter = new AppListAdapter(getContext(), inflater, mSizeFormatter,
                CyclePeriod.getValue(mExtendSettings.overviewDisplayPeriod().get()));
        mListView.setAdapter(mAppListAdapter);
        customizeTopViewAccordingToVpnApproval(v);
        setSavingBarsWidthWhenLayoutIsFinished(v);
        return v;
    }

    /**
     * Registers a listener that fires once, before the next draw after layout, sets the bar widths
     * from measured sizes and then unregisters itself; returning true lets that draw go ahead.
     */
    private void setSavingBarsWidthWhenLayoutIsFinished(View v) {
        final ViewTreeObserver vto = v.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mAppListAdapter.setSavingBarWidthToItemsThatNeedIt();
                // Removing a listener from an observer that is no longer alive throws
                // IllegalStateException, so removal happens only while it is alive.
                if(vto.isAlive()) {
                    vto.removeOnPreDrawListener(this);
                }
                return true;
            }
        });
    }

    /**
     * When approved, the banner is taken out and the list is shown at full opacity on white.
     * Otherwise the banner is put at index 0 if it is absent, filled with the broken-VPN image, a
     * red header, an explanation and a connect button, and the list is dimmed to half opacity on
     * grey.
     */
    private void customizeTopViewAccordingToVpnApproval(View v) {
        LinearLayout topLayout = (LinearLayout)v.findViewById(R.id.overview_fragment_layout);

        if(isVpnApproved()) {
            if(mTopLayout == null) {
                mTopLayout = (LinearLayout) v.findViewById(R.id.overview_top_layout_vpn_reconnect);
            }
            topLayout.removeView(mTopLayout);
            mListView.setAlpha(1.0f);
            mListView.setBackgroundColor(Color.WHITE);
        }
        else {
            // Checks the hierarchy first, so repeated calls from onResume never add the banner a
            // second time.
            if(v.findViewById(R.id.overview_top_layout_vpn_reconnect) == null) {
                if(mTopLayout == null) {
                    mTopLayout = (LinearLayout) mInflater.inflate(R.layout.overview_top_layout, topLayout, false);
                }
                topLayout.addView(mTopLayout, 0);
            }
            // These lookups run after the banner is in the hierarchy, so they find the views
            // inside it.
            ImageView topImage = (ImageView)v.findViewById(R.id.overview_top_layout_image);
            topImage.setImageResource(R.drawable.vpn_broken);
            TextView topText = (TextView)v.findViewById(R.id.overview_no_savings_header);
            topText.setText(R.string.overview_vpn_not_approved_header);
            topText.setTextColor(getContext().getResources().getColor(R.color.red_9));
            TextView topExplanation = (TextView)v.findViewById(R.id.overview_no_savings_explanation);
            topExplanation.setText(R.string.overview_vpn_not_approved_explanation);
            Button connectVpnButton = (Button)v.findViewById(R.id.overview_no_savings_button);
            connectVpnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The initiator tag "overview_savings" tells this entry point apart from the
                    // no-savings screen, which uses "overview_no_savings".
                    startActivity(PreVpnActivity.intent(getActivity())
                            .confirmImmediately()
                            .withInitiator("overview_savings")
                            .build());

                }
            });
            mListView.setAlpha(0.5f);
            mListView.setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.grey_6)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The period and the approval state are checked again here because either may have changed
        // since the view was created.
        mAppListAdapter.changePeriod(CyclePeriod.getValue(mExtendSettings.overviewDisplayPeriod().get()));

        customizeTopViewAccordingToVpnApproval(getView());
    }

    @Override
    protected boolean anySavings() {
        return true;
    }

    @Override
    protected Map<String, ?> getExtraForEvent() {
        // ImmutableMap.of rejects null values, so the adapter must return a non-null period and
        // totals.
        TotalStatsForRange firstPeriodTotalStats = mAppListAdapter.getFirstPeriodTotalStats();
        return ImmutableMap.of("period", mAppListAdapter.getPeriod(),
                "first_period_saved", firstPeriodTotalStats.bytesSaved,
                "first_period_used", firstPeriodTotalStats.bytesUsed);
    }

    public void changePeriod(CyclePeriod period) {
        // The ordinal is stored first so later onCreateView and onResume calls restore this
        // period; the event then carries the new period.
        mExtendSettings.overviewDisplayPeriod().set(period.ordinal());
        mAppListAdapter.changePeriod(period);
        fireEvent();
    }

    public void onNewSavings() {
        mAppListAdapter.onNewSavings();
        // A list that was empty gets its first header now, which waits for a layout pass.
        if (getView() != null) {
            setSavingBarsWidthWhenLayoutIsFinished(getView());
        }
    }
}
