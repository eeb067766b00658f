/*
 * Decides where the app opens. On create it injects its dependencies, configures logging and
 * starts the background and VPN services on the executor. Then, only when
 * NoVpnUtils.checkForTunDevice returns true, it moves older terms-of-service acceptance to the
 * legacy identifier and starts either the introduction flow or the overview screen.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.TermsOfServiceProvider;
import com.meltelio.android.common.utils.BaseLog;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.UiEventLogger;
import com.meltelio.android.onavoid.service.BackgroundService;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.storage.ExtendSettings;
import com.meltelio.android.onavoid.storage.database.ExceptionStackTable;
import com.meltelio.android.onavoid.storage.database.ExceptionTable;
import com.meltelio.android.onavoid.storage.database.UiEventTable;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.android.onavoid.utils.NoVpnUtils;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

/**
 * A pseudo-activity class intended primarily as a launcher activity. Launches the right activity.
 */
public class LauncherActivity extends MeltelioBaseActivity{
	/**
	 * Boolean extra read from the incoming intent; when true it is passed on to OverviewActivity
	 * as ExtraOverviewStartedFromNux.
	 */
	public static final String EXTRA_STARTED_FROM_NUX = "ExtraLauncherStartedFromNux";

	@Inject
	SystemRepository systemRepository;
	@Inject
	ExtendSettings settings;
	@Inject
	TermsOfServiceProvider termsOfServiceProvider;
	@Inject
	ExecutorService executorService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before setupApplication, which uses the injected executor and settings; those
		// fields are null until this call.
		DaggerInjector.inject(this);
		setupApplication();

        if (NoVpnUtils.checkForTunDevice(this)) {
            // Upgrade to the new TOS system
            Optional<Boolean> acceptedTos = systemRepository.acceptedTermsOfService().get();
            Optional<String> cachedTos = settings.acceptedTermsOfServiceIdentifier().get();
            // && binds tighter than ||. Migration happens when the cached identifier is "legacy",
            // or when none is cached and the repository reports acceptance, with an absent
            // repository value read as false. For example, no cached identifier with acceptedTos
            // true migrates, while any non-legacy cached identifier skips migration whatever
            // acceptedTos holds.
            if (cachedTos.isPresent() && cachedTos.get().equals("legacy") ||
                        !cachedTos.isPresent() && acceptedTos.or(false)) {
                Logger.d("Upgrading user with previously-accepted TOS");
                settings.acceptedTermsOfServiceIdentifier().setAcceptedLegacyTos();
                termsOfServiceProvider.cacheLegacyText();
            }

            boolean mustGoThroughNux;
            // Any one of three conditions sends the user to the introduction: no accepted terms
            // identifier, the repository asking for the introduction screen, or an unregistered
            // identity.
            if (!settings.acceptedTermsOfServiceIdentifier().get().isPresent()
                        || systemRepository.getShouldShowIntroductionScreen()
                        || !systemRepository.isIdentityRegistered()) {
                mustGoThroughNux = true;
            } else {
                mustGoThroughNux = false;
            }

            if (mustGoThroughNux) {
                Logger.d("intro");
                startActivity(new Intent(this, IntroductionScreenActivity.class));
            } else {
                // CLEAR_TOP with SINGLE_TOP reuses an OverviewActivity already in the task and
                // drops the activities above it, rather than stacking a new copy.
                Intent intent = new Intent(this, OverviewActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                boolean hasOverviewExtras = getIntent().getBooleanExtra(EXTRA_STARTED_FROM_NUX, false);
                if (hasOverviewExtras) {
                    intent.putExtra("ExtraOverviewStartedFromNux", true);
                }

                startActivity(intent);
            }
        }
	}

	private void setupApplication() {
		if (Logger.SHOULD_LOG) {
		    BaseLog.updateLogFileName(this);
		}
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Init identity
                settings.identity().get();
                startService(new Intent(LauncherActivity.this, BackgroundService.class));
                startService(new Intent(LauncherActivity.this, LocalVpnService.class));
            }
        });

		if (UiEventLogger.tableNotConfigured()) {
		    UiEventLogger.configureTable(UiEventTable.create(getApplicationContext()));
		}
		
		// Unlike the UI event table, the exception tables are configured again on every create.
		ExceptionLogger.configure(ExceptionTable.create(this), ExceptionStackTable.create(this));
	}
}
