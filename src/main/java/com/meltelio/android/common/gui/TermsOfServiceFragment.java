package com.meltelio.android.common.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.R;
import com.meltelio.android.common.TermsOfServiceProvider;
import com.meltelio.android.common.TermsOfServiceProvider.Document;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.utils.Logger;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * The privacy policy and the terms of service in two tabs over a pager, with an "agree and
 * continue" button under them. Continuing stores the identifier of the current texts as accepted
 * and posts ContinueClickedEvent on the bus; the host decides what comes next. A spinner covers
 * the pager until the selected tab's text is shown.
 *
 * <p>Tab 0 is the privacy policy and tab 1 the terms of service. Otto finds only the @Subscribe
 * methods a class declares itself, so a subclass overriding textViewerFragmentFinishedLoading
 * annotates its override again.
 */
public class TermsOfServiceFragment extends Fragment {

    /**
     * Posted when the user taps "agree and continue", after the acceptance is stored.
     */
    public static class ContinueClickedEvent {
    }

    private static final int TAB_PRIVACY_POLICY = 0;
    private static final int TAB_TERMS_OF_SERVICE = 1;
    private static final int TAB_COUNT = 2;

    private static final String ARG_START_TAB = "start_tab";
    private static final String ARG_HIDE_CONTINUE = "hide_continue";
    private static final String ARG_SHOW_ACCEPTED_VERSION = "show_accepted_version";

    private static final String EXTRA_START_TAB = "ExtraTermsStartTab";
    private static final String EXTRA_HIDE_CONTINUE = "ExtraTermsHideContinue";

    @Inject Bus bus;
    @Inject TermsOfServiceProvider termsOfServiceProvider;
    @Inject CommonSettings settings;

    private ViewPager pager;
    private View loadingOverlay;
    private final View[] tabs = new View[TAB_COUNT];
    /**
     * Whether each tab's viewer has shown its text, by tab index.
     */
    private final boolean[] tabLoaded = new boolean[TAB_COUNT];
    private int selectedTab;

    /**
     * @param startTab            the tab shown first; absent means the terms of service
     * @param hideContinue        true to show the texts only, without "agree and continue"
     * @param showAcceptedVersion true to show the texts in the version the user accepted (when a
     *                            copy of it was kept) rather than the current version
     * @param fragmentClass       the class to create, this one or a subclass with a public no-arg
     *                            constructor
     */
    public static TermsOfServiceFragment newInstance(Optional<Integer> startTab, boolean hideContinue,
                                                     boolean showAcceptedVersion,
                                                     Class<? extends TermsOfServiceFragment> fragmentClass) {
        TermsOfServiceFragment fragment;
        try {
            fragment = fragmentClass.newInstance();
        } catch (java.lang.InstantiationException e) {
            throw new IllegalArgumentException("Cannot create " + fragmentClass.getName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create " + fragmentClass.getName(), e);
        }
        Bundle args = new Bundle();
        args.putInt(ARG_START_TAB, startTab.or(TAB_TERMS_OF_SERVICE));
        args.putBoolean(ARG_HIDE_CONTINUE, hideContinue);
        args.putBoolean(ARG_SHOW_ACCEPTED_VERSION, showAcceptedVersion);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the fragment from the extras an IntentBuilder put in the intent.
     */
    public static TermsOfServiceFragment newInstanceFromIntent(Intent intent, boolean showAcceptedVersion) {
        Optional<Integer> startTab = intent.hasExtra(EXTRA_START_TAB)
                ? Optional.of(intent.getIntExtra(EXTRA_START_TAB, TAB_TERMS_OF_SERVICE))
                : Optional.<Integer>absent();
        return newInstance(startTab, intent.getBooleanExtra(EXTRA_HIDE_CONTINUE, false),
                showAcceptedVersion, TermsOfServiceFragment.class);
    }

    /**
     * Builds the intent of an activity that shows this fragment through newInstanceFromIntent.
     */
    public static class IntentBuilder {
        private final Intent intent;

        public IntentBuilder(Context context, Class<? extends Activity> activityClass) {
            intent = new Intent(context, activityClass);
        }

        public IntentBuilder startWithTermsOfService() {
            intent.putExtra(EXTRA_START_TAB, TAB_TERMS_OF_SERVICE);
            return this;
        }

        public IntentBuilder startWithPrivacyPolicy() {
            intent.putExtra(EXTRA_START_TAB, TAB_PRIVACY_POLICY);
            return this;
        }

        public IntentBuilder hideContinue() {
            intent.putExtra(EXTRA_HIDE_CONTINUE, true);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DaggerInjector.inject(this);
        super.onCreate(savedInstanceState);
        // Registered for the whole life of the fragment: the viewers may show their texts before
        // this fragment is resumed.
        bus.register(this);
    }

    @Override
    public void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms, container, false);
        final Bundle args = getArguments();

        // A view made again after onDestroyView gets new viewers, which report again.
        for (int i = 0; i < TAB_COUNT; i++) {
            tabLoaded[i] = false;
        }
        loadingOverlay = view.findViewById(R.id.activity_indicator_overlay);
        tabs[TAB_PRIVACY_POLICY] = view.findViewById(R.id.tab_privacy);
        tabs[TAB_TERMS_OF_SERVICE] = view.findViewById(R.id.tab_terms);
        for (int i = 0; i < TAB_COUNT; i++) {
            final int tab = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(tab, true);
                }
            });
        }

        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(new TextsPagerAdapter(args.getBoolean(ARG_SHOW_ACCEPTED_VERSION)));

        View continueWrapper = view.findViewById(R.id.agree_and_continue_wrapper);
        if (args.getBoolean(ARG_HIDE_CONTINUE)) {
            continueWrapper.setVisibility(View.GONE);
        } else {
            continueWrapper.setVisibility(View.VISIBLE);
            view.findViewById(R.id.agree_and_continue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onContinueClicked();
                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int startTab = getArguments().getInt(ARG_START_TAB, TAB_TERMS_OF_SERVICE);
        pager.setCurrentItem(startTab, false);
        // Called directly for the first tab: before its first layout the pager reports no
        // selection of the tab it already shows.
        onTabSelected(startTab);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
            }
        });
    }

    /**
     * Called when a tab becomes the selected one, including the first tab. The view exists when
     * this runs. Subclasses may restyle the tabs after calling through.
     */
    protected void onTabSelected(int position) {
        selectedTab = position;
        for (int i = 0; i < TAB_COUNT; i++) {
            tabs[i].setSelected(i == position);
        }
        updateLoadingOverlay();
    }

    @Subscribe
    public void textViewerFragmentFinishedLoading(TextViewerFragment.FinishedLoadingEvent event) {
        for (int i = 0; i < TAB_COUNT; i++) {
            if (viewerId(i).equals(event.getId())) {
                tabLoaded[i] = true;
                updateLoadingOverlay();
            }
        }
    }

    private void updateLoadingOverlay() {
        // The view may be gone while the fragment lives on in a pager.
        if (loadingOverlay != null && getView() != null) {
            loadingOverlay.setVisibility(tabLoaded[selectedTab] ? View.GONE : View.VISIBLE);
        }
    }

    private void onContinueClicked() {
        String identifier = termsOfServiceProvider.getCurrentIdentifier();
        Logger.dfmt("Terms accepted, identifier=%s", identifier);
        settings.acceptedTermsOfServiceIdentifier().set(identifier);
        bus.post(new ContinueClickedEvent());
    }

    /**
     * The id a tab's viewer reports with.
     */
    private static String viewerId(int tab) {
        return tab == TAB_PRIVACY_POLICY ? "terms_privacy_policy" : "terms_terms_of_service";
    }

    private class TextsPagerAdapter extends FragmentPagerAdapter {
        private final boolean showAcceptedVersion;

        TextsPagerAdapter(boolean showAcceptedVersion) {
            // Nested in this fragment, so the viewers belong to the child fragment manager.
            super(getChildFragmentManager());
            this.showAcceptedVersion = showAcceptedVersion;
        }

        @Override
        public Fragment getItem(int position) {
            Document document = position == TAB_PRIVACY_POLICY ? Document.PRIVACY_POLICY : Document.TERMS_OF_SERVICE;
            String text = showAcceptedVersion
                    ? termsOfServiceProvider.getAcceptedText(document)
                    : termsOfServiceProvider.getCurrentText(document);
            return TextViewerFragment.newInstanceWithTextAndId(text, viewerId(position));
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }
}
