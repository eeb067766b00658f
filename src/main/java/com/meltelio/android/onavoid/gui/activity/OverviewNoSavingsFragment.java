/*
 * Fragment shown when there are no savings: a grey, non-scrolling placeholder list of four rows
 * under one header showing zero usage. If the VPN is approved the connect button is removed;
 * otherwise the banner shows a broken-VPN message and the button opens PreVpnActivity. As an
 * OverviewFragmentBase it logs page events, reporting no savings and whether it was created during
 * NUX.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.ViewUtil;
import com.meltelio.android.onavoics.R;

import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class OverviewNoSavingsFragment extends OverviewFragmentBase {
    /**
     * Reported under "is_during_nux" in every page event.
     */
    private final boolean mIsDuringNux;

    /**
     * Android recreates fragments through the no-argument constructor, so a recreated instance
     * reports false.
     */
    public OverviewNoSavingsFragment() {
        this(false);
    }

    public OverviewNoSavingsFragment(boolean isDuringNux) {
        mIsDuringNux = isDuringNux;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the inherited eventer field, which fireEvent needs on pause.
        DaggerInjector.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.overview_no_savings_fragment_layout, container, false);
        Button connectVpnButton = (Button)v.findViewById(R.id.overview_no_savings_button);

        // Approved: the connect button is removed. Not approved: image, header and explanation
        // switch to the broken-VPN message, and the button starts PreVpnActivity tagged
        // "overview_no_savings".
        if (isVpnApproved()) {
            LinearLayout innerLayout = (LinearLayout)v.findViewById(R.id.overview_top_layout_inner_layout);
            innerLayout.removeView(connectVpnButton);
        } else {
            ImageView image = (ImageView) v.findViewById(R.id.overview_top_layout_image);
            image.setImageResource(R.drawable.vpn_broken);
            TextView header = (TextView) v.findViewById(R.id.overview_no_savings_header);
            header.setText(R.string.overview_no_savings_vpn_not_approved_header);
            header.setTextColor(getContext().getResources().getColor(R.color.red_9));
            TextView explanation = (TextView) v.findViewById(R.id.overview_no_savings_explanation);
            explanation.setText(R.string.overview_no_savings_vpn_not_approved_explanation);
            connectVpnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(PreVpnActivity.intent(getActivity())
                            .confirmImmediately()
                            .withInitiator("overview_no_savings")
                            .build());
                }
            });
        }
        StickyListHeadersListView listView = (StickyListHeadersListView)v.findViewById(R.id.cycle_list_view_no_savings);
        // Consume move events so the placeholder list cannot be scrolled.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true only for ACTION_MOVE, which consumes drags, while down and up
                // events still reach the list.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        listView.setAdapter(new EmptyAppListAdapter(inflater));
        return v;
    }

    /**
     * Serves four identical, disabled placeholder rows, all under header id 0, drawn in the
     * silver_7 colour with zero amounts.
     */
    class EmptyAppListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private final LayoutInflater mInflater;

        EmptyAppListAdapter(LayoutInflater inflater) {
            this.mInflater = inflater;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Views are set up only when freshly inflated; a recycled view already has the same
            // content, since every header and row looks alike.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.overview_list_header, parent, false);
                TextView savedText = (TextView)convertView.findViewById(R.id.overview_list_header_amount_saved_text);
                // The saved and used header strings are format strings filled with the literal
                // "0MB".
                savedText.setText(String.format(getContext().getString(R.string.overview_header_saved_text), "0MB"));
                savedText.setVisibility(View.VISIBLE);
                TextView usedText = (TextView)convertView.findViewById(R.id.overview_list_header_amount_used_text);
                usedText.setText(String.format(getContext().getString(R.string.overview_header_used_text), "0MB"));
                usedText.setVisibility(View.VISIBLE);
                View bar = convertView.findViewById(R.id.overview_list_header_amount_used_bar);
                setWidthToMatchParent(bar);
                ViewUtil.setColorToBackgroundShape(bar, R.color.silver_7, getContext());

                LinearLayout headerListItemLayout = (LinearLayout) convertView.findViewById(R.id.overview_list_header_layout);
                // The period label is removed, and the 8 dp top padding below takes its place.
                headerListItemLayout.removeView(convertView.findViewById(R.id.overview_list_header_period));
                View textAndBardContainer = convertView.findViewById(R.id.overview_list_header_text_and_bars_container);
                // applyDimension turns 8 dp into pixels for the screen; at a density of 2.0 that
                // is 16 px.
                textAndBardContainer.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        8, getResources().getDisplayMetrics()), 0, 0);
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.overview_list_item, parent, false);
                ImageView icon = (ImageView) convertView.findViewById(R.id.overview_list_item_app_image);
                icon.setBackgroundResource(R.drawable.circle);
                ViewUtil.setColorToBackgroundShape(icon, R.color.silver_7, getContext());
                View bar = convertView.findViewById(R.id.overview_list_item_app_saving_used_bar);
                setWidthToMatchParent(bar);
                ViewUtil.setColorToBackgroundShape(bar, R.color.silver_7, getContext());
                TextView savedText = (TextView)convertView.findViewById(R.id.overview_list_item_app_saved);
                savedText.setText("0MB");
                savedText.setTextColor(getContext().getResources().getColor(R.color.silver_7));
                TextView appNameText = (TextView)convertView.findViewById(R.id.overview_list_item_app_name);
                appNameText.setText("");
                appNameText.setBackgroundColor(getContext().getResources().getColor(R.color.silver_7));
                // The empty app name becomes a 10 dp grey bar instead of text; on a density-3.0
                // screen that is 30 px.
                float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                appNameText.setHeight((int) height);
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // A constant id puts all four rows under one sticky header.
            return 0;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no backing data, so getItem returns null and every row shares the id -1.
            return -1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled rows cannot be clicked or selected.
            return false;
        }

        /**
         * Replaces the bar's layout params with RelativeLayout params of full width, its original
         * height and vertical centring, so the bar's parent must be a RelativeLayout.
         */
        private void setWidthToMatchParent(View bar) {
            ViewGroup.LayoutParams barParams = bar.getLayoutParams();
            RelativeLayout.LayoutParams usedAmountParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, barParams.height);
            usedAmountParams.addRule(RelativeLayout.CENTER_VERTICAL);
            bar.setLayoutParams(usedAmountParams);
        }
    }

    @Override
    protected boolean anySavings() {
        // Always false, so every event from this fragment reports no savings.
        return false;
    }

    @Override
    protected Map<String, ?> getExtraForEvent() {
        return ImmutableMap.of("is_during_nux", mIsDuringNux);
    }


}
