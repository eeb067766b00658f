/*
 * Feeds a sticky-header list with per-app savings rows, grouped under headers for cycle periods
 * counting back from the current one. Rows live in mAllItems and headers in mAllPeriods, and each
 * row's mPeriodsBack is both its header id and its index into mAllPeriods. loadNextPeriod fills
 * both lists, and getItem calls it again when the last row is requested, so older periods load as
 * the list scrolls. Bars can only be sized once their container has a width, so unmeasured views
 * are queued until setSavingBarWidthToItemsThatNeedIt is called. That call also starts the header
 * animation, and the first animation to end triggers a refresh and unblocks touches.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.common.utils.ViewUtil;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.OverviewAnimator;
import com.meltelio.android.onavoid.stats.AppSavingStats;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;
import com.meltelio.android.onavoid.stats.TotalStatsForRange;
import com.meltelio.android.onavoid.utils.AppProfileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class AppListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final SavingStatsRetriever mSavingStatsRetriever;
    private final SizeFormatter mSizeFormatter;
    /**
     * The dimension is truncated to whole pixels and subtracted from both the saved and the used
     * bar, leaving a gap between them.
     */
    private final int mHalfDistanceBetweenBars;
    /**
     * Decides which dates, headers and stats every period index maps to; changePeriod swaps it and
     * reloads from index 0.
     */
    private CyclePeriod mCurrentCyclePeriod;

    // Animation handling
    private final Map<View, AppSavingStatsWithPeriod> itemsThatNeedBarsExpansion = new HashMap<View, AppListAdapter.AppSavingStatsWithPeriod>();
    /**
     * Headers that had no width when bound, waiting for setSavingBarWidthToItemsThatNeedIt to size
     * and animate them.
     */
    private final Map<View, PeriodStatsWithHeader> headersAwaitingAnimation = new HashMap<View, PeriodStatsWithHeader>();
    /**
     * The first non-zero header bar width, reused for every later header, so headers bound after
     * the first measurement are never queued again.
     */
    private Optional<Integer> headersBarWidth = Optional.absent();
    /**
     * Stays false until the first header animation ends; until then the touch listener consumes
     * every event and onNewSavings skips refreshes.
     */
    private boolean mRefreshedAfterFirstAnimation = false;

    // List loading handling
    private final List<AppSavingStatsWithPeriod> mAllItems = new ArrayList<AppSavingStatsWithPeriod>();
    /**
     * Holds every period visited, including ones without app rows, so that a period's index always
     * equals its periodsBack value.
     */
    private final List<PeriodStatsWithHeader> mAllPeriods = new ArrayList<PeriodStatsWithHeader>();
    /**
     * Re-read from the retriever on every loadNextPeriod call, so savings recorded since the last
     * load can move this bound.
     */
    private DateTime mStartDateOfSavings;

    public AppListAdapter(Context context, LayoutInflater layoutInflater, SizeFormatter sizeFormatter, CyclePeriod cyclePeriod) {
        mInflater = layoutInflater;
        mContext = context;
        mSavingStatsRetriever = new SavingStatsRetriever(context);
        mSizeFormatter = sizeFormatter;
        mCurrentCyclePeriod = cyclePeriod;
        mHalfDistanceBetweenBars = (int) context.getResources().getDimension(R.dimen.overview_half_distance_between_bars);
        // Loads periods up to the first one with app savings, stopping once a period ends before
        // the first saving.
        loadNextPeriod();
    }

    // Implements StickyListHeadersAdapter

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The row's periodsBack value is used directly as an index into mAllPeriods.
        final PeriodStatsWithHeader periodAndStat = mAllPeriods.get((int) getHeaderId(position));

        View view;
        // Only newly inflated headers get the touch blocker; recycled views already have it.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.overview_list_header, parent, false);
            view.setOnTouchListener(mDisabledWhenAnimating);
        } else {
            view = convertView;
        }
        // Called with animate false, so this either sizes the bars at once or queues the view when
        // no width is known yet.
        setHeaderSavingBarWidth(view, periodAndStat, false);

        // A header that was just queued keeps its current text here; the amount texts are only set
        // for headers whose width is already known.
        if (!headersAwaitingAnimation.containsKey(view)) {
            TextView amountUsedText = (TextView) view
                    .findViewById(R.id.overview_list_header_amount_used_text);
            amountUsedText.setTextColor(mContext.getResources().getColor(R.color.blue_2));
            amountUsedText.setText(String.format(
                    mContext.getString(R.string.overview_header_used_text),
                    mSizeFormatter.formatRoundingUp(periodAndStat.mTotalStatsForRange.bytesUsed)));

            TextView amountSavedText = (TextView) view
                    .findViewById(R.id.overview_list_header_amount_saved_text);
            amountSavedText.setTextColor(mContext.getResources().getColor(R.color.green_8));
            amountSavedText.setText(String.format(
                    mContext.getString(R.string.overview_header_saved_text),
                    mSizeFormatter.formatRoundingUp(periodAndStat.mTotalStatsForRange.bytesSaved)));

            TextView before = (TextView) view
                    .findViewById(R.id.overview_list_header_amount_before_savings_text);
            before.setText(String.format(
                    mContext.getString(R.string.overview_header_without_savings_text),
                    mSizeFormatter.formatRoundingUp(periodAndStat.mTotalStatsForRange.bytesBefore)));
        }

        // The toggle state is stored on the period data, not the view, so a recycled header view
        // shows the state chosen for its current period.
        if (periodAndStat.currentlyDisplayingSavings) {
            setColorsAndTextVisibilityAfterSavingsHeader(view);
            setTextVisibilityAfterSavingsHeader(view);
        } else {
            setColorsAndTextVisibilityBeforeSavingsHeader(view);
        }

        TextView headerPeriod = (TextView) view.findViewById(R.id.overview_list_header_period);
        headerPeriod.setText(periodAndStat.mPeriodHeader);

        final View finalView = view;
        // Rebuilt on every bind because a recycled view may now show a different period; it flips
        // the flag on the period data and restyles this view to match.
        View.OnClickListener headerClickListener = new View.OnClickListener() {

            public void onClick(View v) {
                if (periodAndStat.currentlyDisplayingSavings) {
                    setColorsAndTextVisibilityBeforeSavingsHeader(finalView);
                    periodAndStat.currentlyDisplayingSavings = false;
                } else {
                    setColorsAndTextVisibilityAfterSavingsHeader(finalView);
                    setTextVisibilityAfterSavingsHeader(finalView);
                    periodAndStat.currentlyDisplayingSavings = true;
                }
            }
        };

        // The touch blocker is set on both containers too, so they can't be clicked before the
        // first animation has finished.
        View barsContainer = view.findViewById(R.id.overview_list_header_saving_bars_container);
        barsContainer.setOnClickListener(headerClickListener);
        barsContainer.setOnTouchListener(mDisabledWhenAnimating);
        View textContainer = view.findViewById(R.id.overview_list_header_saving_text_container);
        textContainer.setOnClickListener(headerClickListener);
        textContainer.setOnTouchListener(mDisabledWhenAnimating);

        return view;
    }

    @Override
    public long getHeaderId(int itemPosition) {
        // For example, a row loaded with periodsBack 2 sits under the header at mAllPeriods index
        // 2.
        return mAllItems.get(itemPosition).mPeriodsBack;
    }

    // Implements BaseAdapter

    @Override
    public int getCount() {
        return mAllItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Requesting the last row (getView does this for every row) loads the next period with
        // savings and notifies the list. When no older period remains, no rows are added but the
        // list is still notified.
        if (position == (getCount() - 1)) {
            loadNextPeriod();
            notifyDataSetChanged();
        }

        return mAllItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // No stable per-row id is provided; every row reports -1.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.overview_list_item, parent, false);
            view.setOnTouchListener(mDisabledWhenAnimating);
        } else {
            view = convertView;
        }
        // Recycled rows may have been toggled to the usage colours, so each bind starts again in
        // the savings colours to match the text set below.
        setColorsToItemBars(view, true);

        final AppSavingStatsWithPeriod appSavingStatsWithPeriod = (AppSavingStatsWithPeriod) getItem(position);

        TextView appName = (TextView) view.findViewById(R.id.overview_list_item_app_name);
        String friendlyName = AppProfileUtils.getFriendlyName(
                appSavingStatsWithPeriod.mAppSavingStats.packageName, mContext);
        // Rows for uninstalled apps can exist, because loadNextPeriod falls back to the unfiltered
        // stats, so a blank name is replaced with a fixed label.
        if (Strings.isNullOrEmpty(friendlyName)) {
            friendlyName = "Uninstalled";
        }
        appName.setText(friendlyName);

        ImageView appIcon = (ImageView) view.findViewById(R.id.overview_list_item_app_image);
        Drawable icon = AppProfileUtils.getAppIcon(
                appSavingStatsWithPeriod.mAppSavingStats.packageName, mContext);
        appIcon.setImageDrawable(icon);

        final TextView appSavings = (TextView) view.findViewById(R.id.overview_list_item_app_saved);
        appSavings.setTextColor(mContext.getResources().getColor(R.color.green_8));
        appSavings.setText(mSizeFormatter.formatRoundingUp(appSavingStatsWithPeriod.mAppSavingStats
                .savedBytes()));

        // Sizes the bars now, or queues this view when its container hasn't been measured yet.
        setItemSavingBarsWidth(view, appSavingStatsWithPeriod);

        view.setOnClickListener(new View.OnClickListener() {

            // The toggle state belongs to this listener, and a new listener is made on every bind,
            // so a rebound row always starts by showing savings.
            private boolean showingSavings = true;

            public void onClick(View v) {
                if (showingSavings) {
                    setColorsToItemBars(v, false);
                    appSavings.setText(mSizeFormatter
                            .formatRoundingUp(appSavingStatsWithPeriod.mAppSavingStats.afterBytes));
                    appSavings.setTextColor(mContext.getResources().getColor(R.color.blue_2));
                } else {
                    setColorsToItemBars(v, true);
                    appSavings.setText(mSizeFormatter
                            .formatRoundingUp(appSavingStatsWithPeriod.mAppSavingStats
                                    .savedBytes()));
                    appSavings.setTextColor(mContext.getResources().getColor(R.color.green_8));
                }
                showingSavings = !showingSavings;
            }
        });

        return view;
    }

    // Methods

    public void changePeriod(CyclePeriod cyclePeriod) {
        mCurrentCyclePeriod = cyclePeriod;
        // The reload starts again at period index 0 under the new cycle period.
        refresh();
    }

    public CyclePeriod getPeriod() {
        return mCurrentCyclePeriod;
    }

    public TotalStatsForRange getFirstPeriodTotalStats() {
        // An empty result stands in when no period has been loaded, for example when the first
        // period already lies before the earliest saving.
        return mAllPeriods.isEmpty() ? TotalStatsForRange.empty() : mAllPeriods.get(0).mTotalStatsForRange;
    }

    public void onNewSavings() {
        // Refreshes before the first animation would rebuild views mid-animation, so they are
        // dropped unless the list is empty and nothing can be animating.
        if (mRefreshedAfterFirstAnimation || mAllItems.isEmpty())
            refresh();
    }

    public void refresh() {
        // Both lists are cleared together, because header ids are indices into mAllPeriods that
        // only match while both are rebuilt from index 0.
        mAllItems.clear();
        mAllPeriods.clear();
        loadNextPeriod();
        notifyDataSetChanged();
    }

    public void setSavingBarWidthToItemsThatNeedIt() {
        // The maps are copied and cleared before iterating because the setters put a view back
        // into them if it is still unmeasured. Changing the map being iterated would throw, and
        // the copy lets those views be retried on the next call.
        Map<View, AppSavingStatsWithPeriod> itemsThatNeedBarsExpansionCopy = new HashMap<View, AppListAdapter.AppSavingStatsWithPeriod>(
                itemsThatNeedBarsExpansion);
        itemsThatNeedBarsExpansion.clear();
        for (Map.Entry<View, AppSavingStatsWithPeriod> viewAndData : itemsThatNeedBarsExpansionCopy
                .entrySet()) {
            setItemSavingBarsWidth(viewAndData.getKey(), viewAndData.getValue());
        }

        Map<View, PeriodStatsWithHeader> headerThatNeedBarsExpansionCopy = new HashMap<View, PeriodStatsWithHeader>(
                headersAwaitingAnimation);
        headersAwaitingAnimation.clear();
        for (Map.Entry<View, PeriodStatsWithHeader> viewAndData : headerThatNeedBarsExpansionCopy
                .entrySet()) {
            // This is the only place headers are sized with animate true, so it is what starts
            // OverviewAnimator.
            setHeaderSavingBarWidth(viewAndData.getKey(), viewAndData.getValue(), true);
        }
    }

    private void setItemSavingBarsWidth(View view, AppSavingStatsWithPeriod appSavingStatsWithPeriod) {
        View barsContainer = view
                .findViewById(R.id.overview_list_item_app_saving_bars_container);
        double width = barsContainer.getWidth();
        // A zero width means the container hasn't been laid out yet. Because the queue is keyed by
        // view, a recycled view replaces its old entry, and only its latest data gets sized.
        if (width == 0) {
            itemsThatNeedBarsExpansion.put(view, appSavingStatsWithPeriod);
        } else {
            double savingRatio = fixSavingRatio(appSavingStatsWithPeriod.mAppSavingStats
                    .savingRatio());
            setBarsWidth(
                    width,
                    view.findViewById(R.id.overview_list_item_app_saving_saved_bar),
                    view.findViewById(R.id.overview_list_item_app_saving_used_bar),
                    savingRatio);
        }
    }

    private void setHeaderSavingBarWidth(View view, PeriodStatsWithHeader periodStatsWithHeader,
            boolean animate) {
        View barsContainer = view.findViewById(R.id.overview_list_header_saving_bars_container);
        double width;
        // Once a width is cached, every header uses it without checking its own container.
        if (headersBarWidth.isPresent()) {
            width = headersBarWidth.get();
        } else {
            width = barsContainer.getWidth();
        }

        if (width == 0) {
            headersAwaitingAnimation.put(view, periodStatsWithHeader);
        } else {
            // The first measured width is cached here, so every later header skips the queue.
            headersBarWidth = Optional.of((int) width);
            double savingRatio = fixSavingRatio(periodStatsWithHeader.mTotalStatsForRange
                    .savingRatio());

            if (animate) {
                OverviewAnimator overviewAnimator = new OverviewAnimator(mContext, mSizeFormatter,
                        view, periodStatsWithHeader, savingRatio,
                        new OverviewAnimator.AnimationEndListener() {

                            public void onAnimationEnd(Animation animation) {
                                // Only the first animation to end refreshes. Later ones, from
                                // other headers, find the flag already set.
                                if (!mRefreshedAfterFirstAnimation) {
                                    refresh();
                                    mRefreshedAfterFirstAnimation = true;
                                }
                            }
                        });
                overviewAnimator.animateBarsAndText((int) width);
            }

            // The final widths are set right after the animation starts, whether or not it
            // animates.
            setBarsWidth(
                    width,
                    view.findViewById(R.id.overview_list_header_amount_saved_bar),
                    view.findViewById(R.id.overview_list_header_amount_used_bar),
                    savingRatio);
        }
    }

    private void setBarsWidth(double totalWidth, View savedBar, View usedBar, double ratio) {
        // For example, width 300 and ratio 0.333 give ceil(99.9) = 100 saved and 200 used, before
        // each loses mHalfDistanceBetweenBars.
        int savedWidth = (int) Math.ceil(totalWidth * ratio);
        int usedWidth = (int) totalWidth - savedWidth;

        ViewGroup.LayoutParams params = savedBar.getLayoutParams();
        params.width = savedWidth - mHalfDistanceBetweenBars;
        savedBar.setLayoutParams(params);

        params = usedBar.getLayoutParams();
        params.width = usedWidth - mHalfDistanceBetweenBars;
        usedBar.setLayoutParams(params);
    }

    private static double fixSavingRatio(double savingRatio) {
        // Only ratios strictly between 0 and 0.1, or strictly between 0.9 and 1, are moved; 0.03
        // becomes 0.1, 0.95 becomes 0.9, and exactly 0 or 1 stays as it is. This keeps a partial
        // saving from drawing a bar narrower than a tenth of the width.
        if (savingRatio > 0.9 && savingRatio < 1) {
            savingRatio = 0.9;
        } else if (savingRatio < 0.1 && savingRatio > 0) {
            savingRatio = 0.1;
        }
        return savingRatio;
    }

    /**
     * Appends one period per pass, starting at mAllPeriods.size(), until a period has app savings.
     * Rows are added only for that period. Stops with no rows once a period ends before the
     * first saving.
     */
    private void loadNextPeriod() {
        // Starting empty makes the loop below run at least once.
        List<AppSavingStats> appSavingsStats = new ArrayList<AppSavingStats>();
        int periodsBack = 0;
        // Also read on the constructor's first call, before any period is added.
        mStartDateOfSavings = mSavingStatsRetriever.getMinDateOfSavings();

        while (appSavingsStats.isEmpty()) {
            // Each pass uses the next unused index, because the previous pass appended its period.
            periodsBack = mAllPeriods.size();

            // Returning here leaves any periods added in earlier passes in mAllPeriods without
            // rows, which keeps later indices aligned.
            if (mCurrentCyclePeriod.getPeriodsBack(periodsBack)
                    .isBefore(mStartDateOfSavings)) {
                return;
            }

            TotalStatsForRange statsForRange = mCurrentCyclePeriod.getTotalStatsForPeriod(
                    mSavingStatsRetriever, periodsBack);
            // The header is stored before checking for app savings, so periods with no app rows
            // still take up their index.
            mAllPeriods.add(new PeriodStatsWithHeader(mCurrentCyclePeriod.getPeriodHeader(
                    periodsBack, mContext), statsForRange));

            appSavingsStats = mCurrentCyclePeriod.getAppSavingsForPeriod(mSavingStatsRetriever,
                    periodsBack);
        }

        // A lazy filtered view: it keeps installed apps that saved more than 1024 bytes, and the
        // predicate runs each time the view is iterated.
        Iterable<AppSavingStats> appSavingsToUse = Iterables.filter(appSavingsStats,
                new Predicate<AppSavingStats>() {

                    public boolean apply(AppSavingStats input) {
                        return AppProfileUtils.isAppInstalled(input.packageName, mContext)
                                && input.savedBytes() > 1024;
                    }
                });
        // When nothing passes the filter, all of the period's stats are used, so a period with
        // savings always gives at least one row.
        if (Iterables.isEmpty(appSavingsToUse))
            appSavingsToUse = appSavingsStats;

        for (AppSavingStats appSavingStat : appSavingsToUse) {
            mAllItems.add(new AppSavingStatsWithPeriod(appSavingStat, periodsBack));
        }
    }

    private void setColorsToItemBars(View parentView, boolean showSavings) {
        View savedBar = parentView.findViewById(R.id.overview_list_item_app_saving_saved_bar);
        // With savings shown, the saved bar is green and the used bar silver; otherwise the saved
        // bar is silver and the used bar blue, matching the row text colours.
        ViewUtil.setColorToBackgroundShape(savedBar, showSavings ? R.color.green_8
                : R.color.silver_7, mContext);

        View usedBar = parentView.findViewById(R.id.overview_list_item_app_saving_used_bar);
        ViewUtil.setColorToBackgroundShape(usedBar, showSavings ? R.color.silver_7
                : R.color.blue_2, mContext);
    }

    /**
     * Sets only the bar colours; callers pair it with setTextVisibilityAfterSavingsHeader where
     * the texts also need showing.
     */
    private void setColorsAndTextVisibilityAfterSavingsHeader(View headerView) {
        View usedBar = headerView.findViewById(R.id.overview_list_header_amount_used_bar);
        ViewUtil.setColorToBackgroundShape(usedBar, R.color.blue_2, mContext);

        View savedBar = headerView.findViewById(R.id.overview_list_header_amount_saved_bar);
        ViewUtil.setColorToBackgroundShape(savedBar, R.color.green_8, mContext);
    }

    /**
     * Shows the used and saved amounts and hides the before-savings amount, which keeps its space
     * because it is INVISIBLE rather than GONE.
     */
    private static void setTextVisibilityAfterSavingsHeader(View headerView) {
        TextView amountUsedText = (TextView) headerView
                .findViewById(R.id.overview_list_header_amount_used_text);
        amountUsedText.setVisibility(View.VISIBLE);
        TextView amountSavedText = (TextView) headerView
                .findViewById(R.id.overview_list_header_amount_saved_text);
        amountSavedText.setVisibility(View.VISIBLE);
        TextView before = (TextView) headerView
                .findViewById(R.id.overview_list_header_amount_before_savings_text);
        before.setVisibility(View.INVISIBLE);
    }

    /**
     * Greys both bars and shows only the before-savings amount, the reverse of the two methods
     * above.
     */
    private void setColorsAndTextVisibilityBeforeSavingsHeader(View headerView) {
        View usedBar = headerView.findViewById(R.id.overview_list_header_amount_used_bar);
        ViewUtil.setColorToBackgroundShape(usedBar, R.color.grey_6, mContext);

        View savedBar = headerView.findViewById(R.id.overview_list_header_amount_saved_bar);
        ViewUtil.setColorToBackgroundShape(savedBar, R.color.grey_6, mContext);

        TextView amountUsedText = (TextView) headerView
                .findViewById(R.id.overview_list_header_amount_used_text);
        amountUsedText.setVisibility(View.INVISIBLE);
        TextView amountSavedText = (TextView) headerView
                .findViewById(R.id.overview_list_header_amount_saved_text);
        amountSavedText.setVisibility(View.INVISIBLE);
        TextView before = (TextView) headerView
                .findViewById(R.id.overview_list_header_amount_before_savings_text);
        before.setVisibility(View.VISIBLE);
        before.setTextColor(mContext.getResources().getColor(R.color.grey_6));
    }

    /**
     * One row: an app's stats plus the period index that picks its header.
     */
    private static class AppSavingStatsWithPeriod {
        public final AppSavingStats mAppSavingStats;
        public final int mPeriodsBack;

        private AppSavingStatsWithPeriod(AppSavingStats appSavingStats, int periodsBack) {
            mAppSavingStats = appSavingStats;
            mPeriodsBack = periodsBack;
        }
    }

    private final View.OnTouchListener mDisabledWhenAnimating = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch, so clicks are blocked until the first animation
            // has ended and its refresh has run.
            return !mRefreshedAfterFirstAnimation;
        }
    };
}
