/*
 * Builds the app's settings screen from preference XML resources and wires each preference to
 * storage, background services, dialogs or other screens. onCreate injects the fields first, then
 * adds the network-debug, debug and internal sections as build flags allow, then the main settings
 * screen, binding listeners right after each section is added, since findPreference only sees keys
 * already loaded. Most switches are seeded from SystemRepository and write back to it when
 * toggled. Cache size reading and clearing go through CacheServiceAccessor callbacks, with the
 * work done off the main thread and labels posted back through runOnUiThread. onResume and onPause
 * bracket the visit for timing events and start or stop shake detection.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;
import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.DebugDisplayUtils;
import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.client.DatabaseUploader;
import com.meltelio.android.common.client.ImageLevelChanger;
import com.meltelio.android.common.client.LogCatUploader;
import com.meltelio.android.common.gui.OpenSourceLicensesActivity;
import com.meltelio.android.common.network.NetworkType;
import com.meltelio.android.common.network.NetworkUtils;
import com.meltelio.android.common.rageshake.RageShake;
import com.meltelio.android.common.service.PingIntentService;
import com.meltelio.android.common.service.TableSyncSchedulerService;
import com.meltelio.android.common.service.experiment.ExperimentIntentServiceBase;
import com.meltelio.android.common.service.experiment.ExperimentStorage;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.storage.repository.interfaces.DebuggingRepositoryInterface;
import com.meltelio.android.common.storage.settings.Options;
import com.meltelio.android.common.ui.ListSelectionDialog;
import com.meltelio.android.common.utils.BackgroundRunUtils;
import com.meltelio.android.common.utils.BaseMobileUtils;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.MobileUtilsDebugImpl;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.common.utils.SystemUtils;
import com.meltelio.android.onavoics.BuildConfig;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.ImageQualityPreference;
import com.meltelio.android.onavoid.gui.OptionsMenuHelper;
import com.meltelio.android.onavoid.gui.RateUsDialog;
import com.meltelio.android.onavoid.gui.SupportEmailComposer;
import com.meltelio.android.onavoid.gui.Tip;
import com.meltelio.android.onavoid.gui.TipManager;
import com.meltelio.android.onavoid.proactive.ProactiveInfoUpdaterSharedPreferences;
import com.meltelio.android.onavoid.proactive.ProactiveRatingDecider;
import com.meltelio.android.onavoid.service.ExtendPingIntentService;
import com.meltelio.android.onavoid.service.ExtendTableSyncSchedulerService;
import com.meltelio.android.onavoid.service.ICacheService;
import com.meltelio.android.onavoid.service.experiment.ExtendExperimentIntentService;
import com.meltelio.android.onavoid.service.vpn.CacheServiceAccessor;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;
import com.meltelio.android.onavoid.storage.database.AppSavingsTable;
import com.meltelio.android.onavoid.storage.database.ErrorCounterTable;
import com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.android.onavoid.utils.CacheHelper;
import com.meltelio.android.onavoid.utils.InternalSettingsUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Provider;

public class NewSettingsActivity extends PreferenceActivity {

  /**
   * Kept so anonymous listeners can reach the activity, since inside them this refers to the
   * listener.
   */
  private NewSettingsActivity activity = this;
  private LogInterface log = Logger.NORMAL_LOG;
  protected final OptionsMenuHelper optionsMenuHelper = new OptionsMenuHelper(this);
  boolean selfChange = false;
  /**
   * Package-private so the injection adapter can assign it; null until DaggerInjector.inject runs
   * at the start of onCreate.
   */
  @Inject CommonSettings commonSettings;
  @Inject Provider<ImageLevelChanger> imageLevelChanger;
  @Inject SizeFormatter sizeFormatter;
  @Inject Eventer eventer;
  @Inject ExperimentStorage experimentStorage;

  /**
   * Set in onCreate before any bind method reads it to seed switch states.
   */
  private SystemRepository repository;
  /**
   * Created at the end of onCreate, then started in onResume and stopped in onPause.
   */
  private RageShake rageShake;
  /**
   * Assigned after the internal preferences are bound, which works only because the fake-savings
   * listeners read it at click time, not at bind time.
   */
  private AppSavingsTable appSavingsTable;
  @Inject DebuggingRepositoryInterface debuggingRepositoryInterface;

  @Inject CacheHelper cacheHelper;

  /**
   * The helper handles the item, but the superclass result is still returned, so the helper does
   * not mark the selection as consumed.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    optionsMenuHelper.onOptionsItemSelected(item);
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Injection comes before super.onCreate and every bind method, because the listeners and
    // populateInformationPrefs use the injected fields.
    DaggerInjector.inject(this);

    super.onCreate(savedInstanceState);
    log.d("Called");
    // Enabling the home button lets the app icon send a menu item to onOptionsItemSelected.
    getActionBar().setHomeButtonEnabled(true);
    repository = SystemRepository.getInstance();

    // Sections are added top to bottom in this order, and each section's bind call must follow its
    // addPreferencesFromResource, because findPreference returns null for keys not yet loaded.
    if (VersionInfo.DEBUG_NETWORK_VERSION) {
      addPreferencesFromResource(R.xml.network_debug_settings);
      bindNetworkDebugPrefs();
    }
    if (VersionInfo.DEBUG_VERSION) {
      addDebugPrefs();
    }
    if (BuildConfig.INTERNAL) {
      addInternalPrefs();
    }
    addPreferencesFromResource(R.xml.settings_screen);
    populateInformationPrefs();
    bindActionPrefs();

    String action = this.getIntent().getAction();
    // The action is null-checked first because an intent may carry no action; only the system
    // data-usage entry point shows the intro tip.
    if (action != null && action.equals("android.intent.action.MANAGE_NETWORK_USAGE")) {
      log.w("Called from data usage screen");
      new TipManager(this).displayTip(Tip.ICS_DATA_USAGE_INTRO_TIP);
    }
    rageShake = new RageShake(this);
    appSavingsTable = AppSavingsTable.create(this);
  }

  /**
   * Request codes 1 and 2 match the startListSelectionDialog calls for the web API URL and the FB
   * ID. Non-OK results are ignored, and a null or empty selection leaves the stored value
   * unchanged.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 1:
          String webApiUrl = data.getStringExtra("ResultExtraSelection");
          if (!Strings.isNullOrEmpty(webApiUrl)) {
            debuggingRepositoryInterface.setWebApiUrl(webApiUrl);
          }
          break;
        case 2:
          String fbid = data.getStringExtra("ResultExtraSelection");
          if (!Strings.isNullOrEmpty(fbid)) {
            debuggingRepositoryInterface.setFbId(fbid);
          }
          break;
      }
    }
  }

  /**
   * Shows the current roaming state and, when toggled, overrides it through MobileUtilsDebugImpl;
   * returning true lets the switch keep the new state.
   */
  private void bindNetworkDebugPrefs() {
    SwitchPreference roamingStatePref = (SwitchPreference) findPreference("roaming_state");
    roamingStatePref.setChecked(BaseMobileUtils.get(this).isRoaming());
    roamingStatePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean isRoaming = (Boolean) newValue;
        log.i("isRoaming=" + isRoaming);
        new MobileUtilsDebugImpl(NewSettingsActivity.this).setIsRoaming(isRoaming);
        return true;
      }
    });
  }


  /**
   * Debug-only tools for copying the traffic database and uploading logs or the database.
   */
  private void addDebugPrefs() {
    addPreferencesFromResource(R.xml.debug_settings);

    Preference copyTablePref = findPreference("copy_tables");
    copyTablePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        File trafficTable = getDatabasePath("app_traffic");
        // The copy is named after the current epoch milliseconds, so each click writes a new file
        // instead of overwriting an earlier copy.
        File newTrafficTable = new File("/sdcard/app_traffic_" + new Date().getTime());
        try {
          Files.copy(trafficTable, newTrafficTable);
          Toast.makeText(NewSettingsActivity.this, "Copied table", Toast.LENGTH_SHORT).show();
        }
        catch (IOException e) {
          Logger.e(e);
          Toast.makeText(NewSettingsActivity.this, "Error copying table", Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    });
    Preference uploadLog = findPreference("upload_log");
    uploadLog.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference arg0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NewSettingsActivity.this);
        builder.setTitle("Upload log");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

          // The empty listener only gives the dialog an OK button, which dismisses it.
          public void onClick(DialogInterface dialog, int which) {
          }
        });
        // The upload runs on its own thread, but join makes this click handler wait for it to
        // finish before picking a message; an interrupt ends the wait early and the result is
        // checked anyway.
        LogCatUploader lcu = new LogCatUploader(getApplicationContext());
        try {
          Thread lcuThread = new Thread(lcu);
          lcuThread.start();
          lcuThread.join();
        }
        catch (InterruptedException e) {
        }
        if (lcu.hasUploaded()) {
          builder.setMessage("Log uploaded successfully. Thanks for your help!");
          builder.show();
        } else {
          builder.setMessage("There was an error uploading the log (" + lcu.getLastError() + ").");
          builder.show();
        }
        return false;
      }
    });
    Preference uploadDB = findPreference("upload_db");
    uploadDB.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference arg0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NewSettingsActivity.this);
        builder.setTitle("Upload DB");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
          }
        });
        // Same wait-then-report pattern as the log upload, here uploading the database of the
        // current app package.
        DatabaseUploader databaseUploader = new DatabaseUploader(getApplicationContext(),
            AppConsts.getInstance().getAppPackageName());
        try {
          Thread databaseUploaderThread = new Thread(databaseUploader);
          databaseUploaderThread.start();
          databaseUploaderThread.join();
        }
        catch (InterruptedException e) {
        }
        if (databaseUploader.hasUploaded()) {
          builder.setMessage("DB uploaded successfully. Thanks for your help!");
          builder.show();
        } else {
          builder.setMessage("There was an error uploading the DB (" + databaseUploader.getLastError() + ").");
          builder.show();
        }
        return false;
      }
    });
  }

  /**
   * Joins the proxy host and port with a colon; for example, host h and port 443 give "h:443".
   */
  private String getCdnInfo() {
    SystemRepository rep = SystemRepository.getInstance();
    return String.format("%s:%s", rep.getProxyHost(), rep.getProxyPort());
  }

  private void addInternalPrefs() {
    // The application context is captured once as a final local so the anonymous listeners below
    // can use it.
    final Context context = getApplicationContext();

    addPreferencesFromResource(R.xml.internal_info);

    {
      // The info section's summaries are filled in once, when the screen is built, and are not
      // refreshed later.
      findPreference("cdn_info").setSummary(getCdnInfo());
      findPreference("proc_version").setSummary(SystemUtils.getProcVersion());
      findPreference("os_properties").setSummary(SystemUtils.getOsSystemProperties());
    }

    addPreferencesFromResource(R.xml.internal_settings);

    {

      findPreference("show_pid").setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          DebugDisplayUtils.displayPid(commonSettings, NewSettingsActivity.this);
          return true;
        }
      });
      findPreference("add_fake_savings_small_amount").setOnPreferenceClickListener(new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          InternalSettingsUtils.addFakeSavingsForThreeMonthsFewBytes(appSavingsTable);
          return true;
        }
      });
      findPreference("add_fake_savings_large_amount").setOnPreferenceClickListener(new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          InternalSettingsUtils.addFakeSavingsForThreeMonthsManyBytes(appSavingsTable);
          return true;
        }
      });

      findPreference("show_experiments").setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          DebugDisplayUtils.displayExperiments(experimentStorage, NewSettingsActivity.this);
          return true;
        }
      });

      findPreference("rate_us_dialog").setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          RateUsDialog.create(NewSettingsActivity.this).forceShowDialog();
          return true;
        }
      });

      Preference syncNow = findPreference("sync_now");
      syncNow.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          // Only starts the sync through the extended scheduler service; the toast appears at
          // once, not when the sync finishes.
          TableSyncSchedulerService.syncNow(context, ExtendTableSyncSchedulerService.class);
          Toast.makeText(context, "Starting to sync tables to Marauder in the background", Toast.LENGTH_LONG).show();
          return true;
        }
      });
      Preference getExperimentsNow = findPreference("get_experiments_now");
      getExperimentsNow.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          ExtendExperimentIntentService.getExperimentsNow(context, ExperimentIntentServiceBase.RequestTrigger.user_action);
          Toast.makeText(context, "Starting to get experiments in background", Toast.LENGTH_LONG).show();
          return true;
        }
      });

      Preference pingNow = findPreference("ping_now");
      pingNow.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          PingIntentService.pingNow(context, ExtendPingIntentService.class);
          Toast.makeText(context, "Starting to send client ping in the background", Toast.LENGTH_LONG).show();
          return true;
        }
      });

      Preference addFakeErrors = findPreference("add_fake_errors");
      addFakeErrors.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          // Hands the utility the work that fills the error counter table and a second runnable
          // that shows a completion toast.
          BackgroundRunUtils.runWithProgressDialog(NewSettingsActivity.this, null, "Adding fake data to error counter table",
              new Runnable() {
                @Override
                public void run() {
                  InternalSettingsUtils.addFakeErrorsToTable(ErrorCounterTable.create(NewSettingsActivity.this, ExtendDatabaseWrapper.getInstance()));
                }
              }, new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(context, "Done adding fake data to error counter table", Toast.LENGTH_LONG).show();
                }
              });
          return true;
        }
      });

      // Seeded from the repository; a change is always stored, but the VPN is started or stopped
      // right away only while the device is on Wi-Fi.
      SwitchPreference wifiVpnSwitchPref = (SwitchPreference) findPreference("allow_wifi_vpn");
      wifiVpnSwitchPref.setChecked(repository.getShouldCompressOnWifi());
      wifiVpnSwitchPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          Boolean shouldWifiVpn = (Boolean) newValue;
          log.i("shouldWifiVpn=" + shouldWifiVpn);
          repository.setShouldCompressOnWifi(shouldWifiVpn);
          NetworkType networkType = NetworkUtils.getNetworkType(context);
          if (networkType == NetworkType.WIFI) {
            if (shouldWifiVpn) {
              LocalVpnService.sendVpnStartIntent(context);
            } else {
              LocalVpnService.sendVpnStopIntent(context);
            }
          }
          return true;
        }
      });

      Preference changeWebApiUrl = findPreference("change_webapi_url");
      changeWebApiUrl.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          // Request code 1 routes the chosen URL to the matching case in onActivityResult.
          startListSelectionDialog("Web api url", debuggingRepositoryInterface.getWebApiUrlOrderedHistory(), 1);
          return true;
        }

      });

      Preference changeFbId = findPreference("change_fb_id");
      changeFbId.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          // Request code 2 routes the chosen FB ID to onActivityResult, where it is stored if
          // non-empty.
          startListSelectionDialog("FB ID", debuggingRepositoryInterface.getFbIdOrderedHistory(), 2);
          return true;
        }

      });

      
      Preference throwException = findPreference("throw_exception");
      throwException.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          // The exception propagates out of the click handler on the main thread.
          throw new RuntimeException("Testing exception tracking");
        }
      });

      // A null analytics event means wireToActivity records no event for these two entries.
      wireToActivity("show_no_vpn_basic", NoVpnActivity.class, null);
      wireToActivity("show_no_vpn_tun", NoVpnWithMoreInfoActivity.class, null);

      {
        // detailed (local/server) savings
        Preference savedStatsPref = findPreference("detailed_total_savings");
        long bytesSaved = new SavingStatsRetriever(this).getTotalSavedBytes();
        long localBytesSaved = new SavingStatsRetriever(this).getTotalLocalSavedBytes();
        // The server share is the total minus the local share; for example, a 10 MB total with 4
        // MB local shows 6 MB server-saved and 4 MB local-saved, as formatted by sizeFormatter.
        savedStatsPref.setSummary(String.format("Server-Saved: %s\nLocal-Saved: %s", sizeFormatter.legacyFormat(bytesSaved-localBytesSaved), sizeFormatter.legacyFormat(localBytesSaved)));
      }

      // Proactive Reviews (DEBUG)
      addProactiveReviewsSettings();
    }
  }

  /**
   * The header and the history array travel as intent extras, and the chosen entry returns to
   * onActivityResult under the given request code.
   */
  private void startListSelectionDialog(String header, String[] orderedHistory, int requestCode) {
    Intent intent = new Intent(getApplicationContext(), ListSelectionDialog.class);
    intent.putExtra("ExtraHeader", header);
    intent.putExtra("ExtraListContent", orderedHistory);
    startActivityForResult(intent, requestCode);
  }

  /**
   * Subtracts the duration from the current time; for example, 15 * DAY_IN_MILLIS = 1,296,000,000
   * ms gives a Date 15 days back.
   */
  private Date msAgo(long timeAgoinMs) {
    return new Date(new Date().getTime() - timeAgoinMs);
  }

  /**
   * Recomputes the rating decision from stored state and writes the same summary to all three
   * decision preferences, so each tester action shows its effect at once.
   */
  private void updateProactiveReviewDecisions() {
    RateUsDialog rateUsDiloag = RateUsDialog.create(this);
    ProactiveRatingDecider decider = rateUsDiloag.getDeciderForTesting();
    String summary =
        String.format("decision: %s (show: %s, block: %s)", decider.finalDecision(), decider.hasReasonToAskForRating(), decider.shouldBlockRating());

    findPreference("proactive_ratings_decisions1").setSummary(summary);
    findPreference("proactive_ratings_decisions2").setSummary(summary);
    findPreference("proactive_ratings_decisions3").setSummary(summary);
  }

  private void addProactiveReviewsSettings() {
    // Final so every listener below writes to the same stored proactive-rating state.
    final ProactiveInfoUpdaterSharedPreferences prefs = ProactiveInfoUpdaterSharedPreferences.create(this);

    // The XML must be loaded before updateProactiveReviewDecisions, which looks up the decision
    // preferences by key.
    addPreferencesFromResource(R.xml.proactive_ratings_test_settings);

    updateProactiveReviewDecisions();

    findPreference("proactive_ratings_clear_all").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefs.clearSettingsForDebug();
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_install_recent").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // 15 days back, against 45 days back in the next handler, gives a recent and an old
        // install time.
        prefs.setInstallTime(msAgo(15 * DateUtils.DAY_IN_MILLIS));
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_install_long_ago").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefs.setInstallTime(msAgo(45 * DateUtils.DAY_IN_MILLIS));
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_share_recent").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // 30 seconds back, against 90 seconds back in the next handler.
        prefs.setLastShareTime(msAgo(30 * DateUtils.SECOND_IN_MILLIS));
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_share_long_ago").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefs.setLastShareTime(msAgo(90 * DateUtils.SECOND_IN_MILLIS));
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_rated_foo").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Stores the literal "foo" as the rated version, while the next handler stores the current
        // simple version.
        prefs.setRatedVersion("foo");
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_rated_current").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefs.setRatedVersion(VersionInfo.instance().getSimpleVersion());
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_rated_recent").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // 36 hours back, against 108 hours (4.5 days) back in the next handler.
        prefs.setLastRateTime(msAgo(36 * DateUtils.HOUR_IN_MILLIS));
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_rated_long_ago").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefs.setLastRateTime(msAgo(108 * DateUtils.HOUR_IN_MILLIS));
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_declined_recent").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // 7 days back, against 3 * 7 = 21 days back in the next handler.
        prefs.setLastDeclineTime(msAgo(7 * DateUtils.DAY_IN_MILLIS));
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_declined_long_ago").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefs.setLastDeclineTime(msAgo(3 * 7 * DateUtils.DAY_IN_MILLIS));
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_apps_savings_ratio_high").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Savings ratio 0.7 for the high case and 0.2 for the low case.
        prefs.setBestAppSavingsRatio(0.7f);
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_apps_savings_ratio_low").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefs.setBestAppSavingsRatio(0.2f);
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_bytes_saved_high").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // 3 * 5 * 512 * 1024 = 7,864,320 bytes (7.5 MiB), against 5 * 512 * 1024 = 2,621,440 bytes
        // (2.5 MiB) for the low case.
        prefs.setMostSavedBytes(3 * 5 * 512 * 1024L);
        updateProactiveReviewDecisions();
        return true;
      }
    });

    findPreference("proactive_ratings_bytes_saved_low").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefs.setMostSavedBytes(5 * 512 * 1024L);
        updateProactiveReviewDecisions();
        return true;
      }
    });

  }

  /**
   * Opens the target activity when the keyed preference is clicked, and records analyticsEvent
   * only when it is non-null.
   */
  private void wireToActivity(String targetSetupKey, final Class<?> targetActivity, final String analyticsEvent) {
    findPreference(targetSetupKey).setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        activity.startActivity(new Intent(activity, targetActivity));
        if (analyticsEvent != null) {
          eventer.addEvent(analyticsEvent);
        }
        return true;
      }
    });
  }

  private void populateInformationPrefs() {
    Preference appVersionPref = findPreference("app_version");
    appVersionPref.setSummary(getAboutVersion());

    Preference totalSavedPref = findPreference("total_data_saved");
    // The total is read once when the screen is built and is not refreshed on resume.
    long bytesSaved = new SavingStatsRetriever(this).getTotalSavedBytes();
    totalSavedPref.setSummary(sizeFormatter.legacyFormat(bytesSaved));
  }

  private EditTextPreference getMaxCacheSizePref() {
    // The key comes from a string resource, and the lookup runs on every call instead of being
    // cached.
    return (EditTextPreference) findPreference(getString(R.string.setting_max_cache_size));
  }

  private void eventuallyUpdateCacheSizeLabel() {
    // The label is updated inside the accessor's useCacheService callback; a RemoteException there
    // is logged and rethrown unchecked.
    new CacheServiceAccessor(activity) {
      @Override
      protected void useCacheService(ICacheService cacheService) {
        try {
          updateCacheLabel(cacheService);
        }
        catch (RemoteException e) {
          log.e(e, "No way to recover, rethrowing :(");
          throw new RuntimeException(e);
        }
      }
    };
  }

  private void bindActionPrefs() {
    findPreference("rate_us").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference arg0) {
        // Goes straight to the store review page, skipping the rate-us dialog.
        RateUsDialog.create(NewSettingsActivity.this).launchGooglePlayReviewWithoutDialog();

        return false;
      }
    });
    final SwitchPreference notifyWhenSavingsAreOffPref = (SwitchPreference) findPreference("notify_when_savings_are_off");
    // Seeded from the repository, not from the preference's own stored value.
    notifyWhenSavingsAreOffPref.setChecked(repository.shouldNotifyWhenSavingsAreOff());
    notifyWhenSavingsAreOffPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        return false;
      }
    });
    notifyWhenSavingsAreOffPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      // Stores the choice, sets the switch to match, which the dialog buttons need because they
      // answer after the change was accepted, and asks the VPN service to refresh its
      // notification.
      private void updateSetting(boolean shouldNotify) {
        repository.setShouldNotifyWhenSavingsAreOff(shouldNotify);
        notifyWhenSavingsAreOffPref.setChecked(shouldNotify);
        LocalVpnService.sendUpdateNotificationIntent(activity);
        log.ifmt("shouldNotifyWhenSavingsAreOff=%s", shouldNotify);
      }

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean shouldNotify = (Boolean) newValue;
        // Turning on applies at once; turning off asks first, and choosing keep or cancelling the
        // dialog sets the switch back to on.
        if (shouldNotify) {
          updateSetting(true);
        } else {
          new AlertDialog.Builder(NewSettingsActivity.this)
              .setTitle("Are you sure?")
              .setMessage("If disabled, you may not be saving and not realize it.")
              .setPositiveButton("Keep notification", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  updateSetting(true);
                }
              })
              .setNegativeButton("Disable notification", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  updateSetting(false);
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  updateSetting(true);
                }
              })
              .show();
        }
        // Returning true lets the switch show the change while the dialog is open; updateSetting
        // then sets the final state.
        return true;
      }
    });

    final ImageQualityPreference imageQualityPref = (ImageQualityPreference) findPreference("image_quality");
    // The summary is derived from the slider's current progress through the same mapping used for
    // new values.
    imageQualityPref.setSummary(ImageQualityPreference.getStringQuality(imageQualityPref.getProgress()));
    imageQualityPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        return false;
      }
    });
    imageQualityPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference arg0, Object arg1) {

        final Integer newImageQuality = (Integer) arg1;
        final String newImageQualityString = ImageQualityPreference.getStringQuality(newImageQuality);

        log.w("newImageQuality=" + newImageQuality);
        eventer.addSettingsEvent("image_quality", newImageQualityString);

        // The spinner cannot be cancelled, so the user waits until the worker thread dismisses it.
        final ProgressDialog pd = new ProgressDialog(NewSettingsActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.setTitle("Please wait");
        pd.setMessage("Changing image quality");
        log.w("Showing progress dialog");
        pd.show();

        // The change runs on a new thread. The summary is updated on the UI thread only after
        // changeImageLevel returns; any exception is logged, and the dialog is dismissed either
        // way.
        new Thread(new Runnable() {

          @Override
          public void run() {
            try {
              imageLevelChanger.get().changeImageLevel(newImageQuality);
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  imageQualityPref.setSummary(newImageQualityString);
                }
              });
            }
            catch (Exception e) {
              log.e(e);
            }
            pd.dismiss();
          }
        }).start();

        // Returning false tells the framework not to store the value; the new level is applied
        // only through imageLevelChanger.
        return false;
      }
    });

    SwitchPreference extendLocalCachePref = (SwitchPreference) findPreference("extended_cache");
    // Seeded from the repository; the change listener writes the new value back and logs what the
    // repository now returns.
    extendLocalCachePref.setChecked(repository.shouldExtendLocalCache());
    extendLocalCachePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        return false;
      }
    });
    extendLocalCachePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean shouldExtendLocalCache = (Boolean) newValue;
        repository.setShouldExtendLocalCache(shouldExtendLocalCache);
        log.i("shouldExtendLocalCache=" + repository.shouldExtendLocalCache());
        return true;
      }
    });

    getMaxCacheSizePref().setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        return false;
      }
    });
    getMaxCacheSizePref().setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      // Returns null for anything that is not a positive int: "50" gives 50, while "0", "-3",
      // "abc" and "99999999999" (too large for an int) all give null.
      private Integer parseMaxCacheSizeMb(String maxCacheSizeMbString) {
        Integer maxCacheSizeMb = Ints.tryParse(maxCacheSizeMbString);

        if (maxCacheSizeMb != null && maxCacheSizeMb > 0) {
          return maxCacheSizeMb;
        } else {
          return null;
        }
      }

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Integer newMaxCacheSizeMb = parseMaxCacheSizeMb(newValue.toString());

        if (newMaxCacheSizeMb == null) {
          Toast.makeText(activity, "Invalid cache size, try again", Toast.LENGTH_LONG).show();
        } else {
          cacheHelper.changeMaxCacheSize(newMaxCacheSizeMb, true,
              Optional.of((CacheHelper.ChangeCacheSizeResultHandler) new CacheHelper.ChangeCacheSizeResultHandler() {
                @Override
                public void onChangeCacheSizeResult(CacheHelper.ChangeCacheSizeResult result) {
                  // Uses the two-argument label update, which posts the new summary to the UI
                  // thread.
                  NewSettingsActivity.this.updateCacheLabel(result.getMaxCacheSize(), result.getActualCacheSize());
                  Toast.makeText(getApplicationContext(), "Updated max cache size", Toast.LENGTH_SHORT).show();
                }
              }), true);
        }
        return true;
      }
    });

    Preference clearCacheRef = findPreference("clear_cache");
    clearCacheRef.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference arg0) {
        log.d("clear cache clicked");
        // Recorded as an event as soon as the clear starts, not when it finishes.
        clearCacheWithProgressDialog();
        eventer.addEvent("setting_clear_cache");
        return true;
      }
    });

    SwitchPreference roamingDetectPref = (SwitchPreference) findPreference("roaming_detection");
    // Seeded from the repository; each toggle stores the value and records it as a settings event.
    roamingDetectPref.setChecked(repository.getShouldAutoDetectRoaming());
    roamingDetectPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean shouldAutoDetectRoaming = (Boolean) newValue;
        log.i("shouldAutoDetectRoaming=" + shouldAutoDetectRoaming);
        repository.setShouldAutoDetectRoaming(shouldAutoDetectRoaming);
        eventer.addSettingsEvent("roaming_detection", shouldAutoDetectRoaming.toString());

        return true;
      }
    });

    SwitchPreference roamingStatsPref = (SwitchPreference) findPreference("roaming_stats");
    roamingStatsPref.setChecked(repository.getShouldShowRoamingStats());
    roamingStatsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean shouldShowStats = (Boolean) newValue;
        log.i("shouldShowStats=" + shouldShowStats);
        repository.setShouldShowRoamingStats(shouldShowStats);
        eventer.addSettingsEvent("roaming_stats", shouldShowStats.toString());

        return true;
      }
    });

    Preference contactSupportRef = findPreference("contact_support");
    contactSupportRef.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference arg0) {
        eventer.addEvent("setting_contact_support_tapped");

        try {
          // Any exception while building the subject or the email is shown in a dialog and also
          // logged.
          String friendlyName = commonSettings.friendlyName().get();
          String subject = getString(R.string.support_email_subject_fmt, friendlyName, VersionInfo.instance().getSimpleVersion());
          new SupportEmailComposer(NewSettingsActivity.this).sendFeedbackEmail(subject);
        }
        catch (Exception e) {
          AlertDialog.Builder builder = new AlertDialog.Builder(NewSettingsActivity.this);
          builder.setTitle("Contact Support");
          builder.setMessage("There was an error contacting support (" + e.getMessage() + ").");
          builder.show();
          ExceptionLogger.logException(e);
        }
        return false;
      }
    });

    // The FAQ URL comes from AppConsts; the event name becomes "setting_read_faq_tapped".
    bindWebPreference("read_faq", AppConsts.getInstance().getHelpFaqUrl(), "read_faq");

    findPreference("oss_licenses").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        eventer.addEvent("setting_oss_licenses_tapped");
        startActivity(new Intent(NewSettingsActivity.this, OpenSourceLicensesActivity.class));
        return true;
      }
    });

    findPreference("legal_tos").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        eventer.addEvent("setting_legal_tos_tapped");
        // The legal screen opens on the terms, or on the privacy policy in the next handler, with
        // its continue button hidden.
        startActivity(TermsOfServiceActivity.intent(NewSettingsActivity.this).startWithTermsOfService().hideContinue().build());
        return true;
      }
    });
    findPreference("legal_pp").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        eventer.addEvent("setting_legal_pp_tapped");
        startActivity(TermsOfServiceActivity.intent(NewSettingsActivity.this).startWithPrivacyPolicy().hideContinue().build());
        return true;
      }
    });

    TwoStatePreference allowResearchPreference = (TwoStatePreference) findPreference("legal_opt_out_of_research");
    // The switch shows and writes the opt-out option directly, so checked means opted out.
    final Options.AlwaysAvailableOption<Boolean> optOutOfResearchOption = commonSettings.optOutOfResearch();
    allowResearchPreference.setChecked(optOutOfResearchOption.get());
    allowResearchPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        eventer.addSettingsEvent("optout", o.toString());
        Logger.dfmt("opt_out_of_research: new_value=%s", o);
        optOutOfResearchOption.set((Boolean) o);
        return true;
      }
    });
  }

  /**
   * Opens url in whatever app handles ACTION_VIEW; the event is recorded only after startActivity
   * returns, so an exception there skips it.
   */
  private void bindWebPreference(String prefName, final String url, final String analyticsName) {
    Preference pref = findPreference(prefName);
    pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference arg0) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
        eventer.addEvent("setting_" + analyticsName + "_tapped");
        return false;
      }
    });
  }

  /**
   * Appends build markers in a fixed order; with both flags set, the result ends in " internal
   * debug".
   */
  private String getAboutVersion() {
    String result = VersionInfo.instance().getAboutVersion();
    if (BuildConfig.INTERNAL) {
      result += " internal";
    }
    if (VersionInfo.DEBUG_VERSION) {
      result += " debug";
    }
    return result;
  }

  /**
   * Set in onResume and read in onPause to measure time on the page.
   */
  long resumeTimestamp;

  @Override
  public void onResume() {
    super.onResume();
    resumeTimestamp = System.currentTimeMillis();
    // Re-reading the cache size on every resume keeps the label current after returning from other
    // screens.
    eventuallyUpdateCacheSizeLabel();

    Eventer.placeholder("settings_enter");
    rageShake.start();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Elapsed milliseconds since the last onResume; for example, resuming at 1000 and pausing at
    // 6500 records 5500.
    long msInPage = System.currentTimeMillis() - resumeTimestamp;
    Eventer.placeholder("settings_time_spent_ms", msInPage);
    rageShake.stop();
  }

  /**
   * Reads both sizes from the cache service, formats them with cacheHelper and passes them to the
   * string overload; a RemoteException goes to the caller.
   */
  private void updateCacheLabel(ICacheService cacheService) throws RemoteException {
    long maxBytes = cacheService.getMaxSizeInBytes();
    long actualBytes = cacheService.getActualSizeInBytes();
    updateCacheLabel(cacheHelper.formatCacheSize(maxBytes), cacheHelper.formatCacheSize(actualBytes));
  }

  /**
   * Callers include background threads, such as the cache-clear task, so the summary is posted to
   * the UI thread; for example "100 MB (35 MB used)".
   */
  private void updateCacheLabel(final String maxBytes, final String formattedActualSize) {
    log.dfmt("updating cache size label, maxBytes=%s, formattedActualSize=%s", maxBytes, formattedActualSize);

    NewSettingsActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        getMaxCacheSizePref().setSummary(String.format("%s (%s used)", maxBytes, formattedActualSize));
      }
    });
  }

  private void clearCacheWithProgressDialog() {
    // The dialog, title and message live in the accessor so the AsyncTask steps can share them.
    new CacheServiceAccessor(activity) {
      private ProgressDialog progressDialog;
      private String message = "";
      private String title = "";

      @Override
      protected void useCacheService(final ICacheService cacheService) {
        // AsyncTask runs onPreExecute, doInBackground and onPostExecute in that order, so the
        // dialog exists before it is dismissed and the title and message are set before they are
        // shown.
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected void onPreExecute() {
            ProgressDialog dialog = ProgressDialog.show(activity, "Clearing cache", null);
            progressDialog = dialog;
          }

          @Override
          protected Void doInBackground(Void... params) {
            try {
              long cacheBytesBefore = cacheService.getActualSizeInBytes();
              log.dfmt("cacheSizeBytes=%s, clearing cache", cacheBytesBefore);
              cacheService.clearCache();
              // Refreshes the settings label right after clearing; the UI part is posted to the
              // main thread.
              updateCacheLabel(cacheService);
              long cacheBytesAfter = cacheService.getActualSizeInBytes();
              log.dfmt("cleared, bytesBefore=%s, bytesAfter=%s", cacheBytesBefore, cacheBytesAfter);
              title = "Cache cleared";
              // The freed amount is the size before minus the size after; for example, 40 MB
              // before and 2 MB after gives "Cleared 38 MB", as formatted by cacheHelper.
              message = String.format("Cleared %s", cacheHelper.formatCacheSize(cacheBytesBefore - cacheBytesAfter));
            }
            catch (RemoteException e) {
              log.e(e);
              // On failure the result dialog still appears, with an error title and message
              // instead of the freed size.
              title = "Clear cache";
              message = "An error occurred when tried to clear the cache. Please try again later (or contact support if the problem continues)";
            }
            return null;
          }

          @Override
          protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
          }
        }.execute();
      }
    };
  }

}
