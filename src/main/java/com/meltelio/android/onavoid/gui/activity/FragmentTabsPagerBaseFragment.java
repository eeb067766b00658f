package com.meltelio.android.onavoid.gui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that shows a row of tabs over a pager of fragments, one page per tab. Tapping a tab
 * turns the pager to its page and swiping the pager selects the matching tab. The pages are child
 * fragments of this one. Subclasses add the tabs in {@link #configureTabs}.
 */
public abstract class FragmentTabsPagerBaseFragment extends Fragment {
    private TabHost mTabHost;
    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;

    /**
     * Adds the tabs through {@link TabsAdapter#addTab}. Called each time the view is created,
     * after the fragment is attached.
     */
    protected abstract void configureTabs(TabsAdapter tabsAdapter, TabHost tabHost);

    /**
     * Run before every change of the current tab, while {@link #getCurrentTabTag()} still names
     * the tab being left. Null runs nothing.
     */
    protected Runnable getTabAboutToChangeRunnable() {
        return null;
    }

    /**
     * @return the tag of the tab shown, or null before the first tab is added
     */
    protected String getCurrentTabTag() {
        return mTabsAdapter == null ? null : mTabsAdapter.getCurrentTabTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_tabs_pager, container, false);
        mTabHost = (TabHost) result.findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mViewPager = (ViewPager) result.findViewById(R.id.pager);
        mTabsAdapter = new TabsAdapter(getActivity(), getChildFragmentManager(), mTabHost, mViewPager,
                getTabAboutToChangeRunnable());
        configureTabs(mTabsAdapter, mTabHost);
        return result;
    }

    /**
     * Removes the pages' fragments at once; the hosts call it on a report they are about to
     * replace. The tabs and the current tab tag stay, so the pause that follows still names the
     * tab that was shown.
     */
    public void clear() {
        if (mTabsAdapter != null) {
            mTabsAdapter.removePages();
        }
    }

    /**
     * Keeps a TabHost and a ViewPager in step: each tab has one page, a fragment of the class
     * given to {@link #addTab}, made with the given arguments.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        private final Runnable mTabAboutToChange;
        private final List<TabInfo> mTabs = new ArrayList<TabInfo>();
        /**
         * The page fragments made so far, by position.
         */
        private final SparseArray<Fragment> mPages = new SparseArray<Fragment>();
        /**
         * The tab shown; it changes only after mTabAboutToChange has run.
         */
        private String mCurrentTabTag = null;

        private static final class TabInfo {
            private final String tag;
            private final Class<?> fragmentClass;
            private final Bundle args;

            TabInfo(String tag, Class<?> fragmentClass, Bundle args) {
                this.tag = tag;
                this.fragmentClass = fragmentClass;
                this.args = args;
            }
        }

        /**
         * The TabHost needs a content view for each tab; the page itself lives in the pager, so
         * this one is empty.
         */
        private static class EmptyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            EmptyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        public TabsAdapter(Context context, FragmentManager fragmentManager, TabHost tabHost, ViewPager pager,
                Runnable tabAboutToChange) {
            super(fragmentManager);
            mContext = context;
            mFragmentManager = fragmentManager;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabAboutToChange = tabAboutToChange;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Adds a tab at the end. The first tab added becomes the current one.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
            tabSpec.setContent(new EmptyTabFactory(mContext));
            mTabs.add(new TabInfo(tabSpec.getTag(), fragmentClass, args));
            // The pager learns of the new page before the TabHost may select it.
            notifyDataSetChanged();
            mTabHost.addTab(tabSpec);
        }

        /**
         * The tab shown: the one this adapter last saw selected, else the TabHost's own.
         */
        String getCurrentTabTag() {
            return mCurrentTabTag != null ? mCurrentTabTag : mTabHost.getCurrentTabTag();
        }

        void removePages() {
            if (mPages.size() == 0) {
                return;
            }
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            for (int i = 0; i < mPages.size(); i++) {
                transaction.remove(mPages.valueAt(i));
            }
            mPages.clear();
            transaction.commitAllowingStateLoss();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.fragmentClass.getName(), info.args);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            mPages.put(position, page);
            return page;
        }

        @Override
        public void onTabChanged(String tabId) {
            if (mCurrentTabTag != null && !mCurrentTabTag.equals(tabId) && mTabAboutToChange != null) {
                mTabAboutToChange.run();
            }
            Logger.dfmt("tab changed from %s to %s", mCurrentTabTag, tabId);
            mCurrentTabTag = tabId;
            mViewPager.setCurrentItem(mTabHost.getCurrentTab());
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Selecting the tab would move the focus to the tab widget; it stays where it is.
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
