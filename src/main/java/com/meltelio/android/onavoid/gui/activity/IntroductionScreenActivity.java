/*
 * Runs a four-page first-run flow in a ViewPager: a first screen, a welcome page, the terms of
 * service and a VPN connect page. The activity registers itself on the Otto bus, and each page
 * advances the pager by posting a continue event that the matching subscriber turns into nextPage.
 * A VPN-approved event starts a forced registration through the injected adapter. A failed result
 * shows a retry dialog that registers again, and a successful one clears the introduction flag,
 * opens the launcher and closes this activity. Injection must finish before the bus or repository
 * is touched, which fixes the order of steps in onCreate.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.gui.TermsOfServiceFragment;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.adapter.IntroductionScreenAdapter;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class IntroductionScreenActivity extends ExtendBaseActivity {
    @Inject
    Bus bus;
    @Inject
    SystemRepository systemRepository;
    @Inject
    IntroductionScreenAdapter adapter;

    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection comes before super.onCreate and bus.register because bus stays null until it
        // is injected.
        DaggerInjector.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduction_screen_layout);

        viewPager = (ViewPager) findViewById(R.id.introduction_slides_pager);
        viewPager.setAdapter(new IntroductionPagerAdapter(getSupportFragmentManager()));

        // Registration follows the pager setup, so any event that arrives can already move the
        // pager.
        bus.register(this);
    }

    @Override
    protected void onDestroy() {
        // This pairs with the register call in onCreate, so the bus stops delivering events to a
        // destroyed activity.
        bus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void screenZeroContinueClicked(ScreenZeroFragment.ContinueClickedEvent event) {
        nextPage();
    }

    @Subscribe
    public void welcomeContinueClicked(NuxWelcomeFragment.ContinueClickedEvent event) {
        nextPage();
    }

    @Subscribe
    public void tosContinueClicked(TermsOfServiceFragment.ContinueClickedEvent event) {
        nextPage();
    }

    private void nextPage() {
        // ViewPager clamps an index past the last page, so a continue event on the final page
        // leaves the pager where it is.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    @Subscribe
    public void vpnApproved(PreVpnViewFragment.VpnApprovedEvent event) {
        // Each approval builds a new listener whose callback either finishes the flow or offers a
        // retry.
        new RegistrationEnsurer().forceRegistration();
    }

    private void finishIntroSuccessfully() {
        // The flag is cleared before the launcher starts so the introduction is not shown again.
        // The extra tells the launcher it was opened from this flow.
        systemRepository.setShouldShowIntroductionScreen(false);
        startActivity(new Intent(this, LauncherActivity.class)
                .putExtra("ExtraLauncherStartedFromNux", true));
        finish();
    }

    private class RegistrationEnsurer implements IntroductionScreenAdapter.RegistrationResultListener {

        @Override
        public void onRegistrationResult(boolean success) {
            Logger.ifmt("Received registration result: %s", success);
            if (success) {
                finishIntroSuccessfully();
            }
            else {
                // On failure the pager stays on its current page, and the dialog offers only a
                // retry button.
                showRegistrationRetryAlertDialog();
            }
            Logger.d("Done");
        }

        private void showRegistrationRetryAlertDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(IntroductionScreenActivity.this, R.style.NuxDialogStyle);
            builder.setTitle(R.string.registration_failed);
            builder.setMessage(R.string.registration_retry_message);
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.d("called");
                    dialog.dismiss();
                    // The retry reuses this same listener, so a failed retry brings the dialog
                    // back and a success finishes the flow.
                    forceRegistration();
                }
            });
            AlertDialog retryDialog = builder.create();
            retryDialog.show();
        }

        public void forceRegistration() {
            adapter.forceRegistration(IntroductionScreenActivity.this, this);
        }
    }

    private class IntroductionPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds one fragment per page, created on first request in getItem. Its length of 4 also
         * sets getCount.
         */
        private Fragment[] fragments;

        public IntroductionPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new Fragment[4];
        }

        @Override
        public Fragment getItem(int position) {
            // A page's fragment is built once and returned from the cache on later calls instead
            // of being recreated.
            if (fragments[position] == null) {
                fragments[position] = createFragment(position);
            }
            return fragments[position];
        }

        private Fragment createFragment(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new ScreenZeroFragment();
                    break;
                case 1:
                    fragment = NuxWelcomeFragment.newInstance();
                    break;
                case 2:
                    fragment = TermsOfServiceFragment.newInstance(
                            Optional.of(0),
                            false,
                            false,
                            ExtendTermsOfServiceFragment.class
                    );
                    break;
                case 3:
                    fragment = NuxConnectVpnFragment.newInstance();
                    break;
                default:
                    // getCount is 4, so the pager only asks for positions 0 to 3. Any other index
                    // means the array size and this switch no longer match.
                    throw new RuntimeException("Bad position " + position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            // do nothing
        }
    }
}
