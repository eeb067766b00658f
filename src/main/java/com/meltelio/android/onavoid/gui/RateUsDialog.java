/*
 * Shows a rating-request dialog and opens the app's Play store listing, recording the user's
 * answer through a ProactiveInfoUpdater. showDialogIfAppropriate reads the collected info and asks
 * a ProactiveRatingDecider, built from the clock's current date and the app version, whether to
 * show the dialog; forceShowDialog skips that check. Both dialog buttons, cancelling the dialog
 * and launchGooglePlayReviewWithoutDialog all go through markDialogShownWithUserAction. That
 * method clears the triggers, marks feedback shown, stores the action and logs an event, so later
 * decisions see the updated state.
 */
package com.meltelio.android.onavoid.gui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.Clock;
import com.meltelio.android.common.utils.ClockImpl;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.proactive.ProactiveInfoUpdater;
import com.meltelio.android.onavoid.proactive.ProactiveInfoUpdater.CollectedInfo;
import com.meltelio.android.onavoid.proactive.ProactiveInfoUpdater.UserAction;
import com.meltelio.android.onavoid.proactive.ProactiveInfoUpdaterSharedPreferences;
import com.meltelio.android.onavoid.proactive.ProactiveRatingDecider;

public class RateUsDialog {

  public static long DIALOG_DELAY_MS = 2000;

  private final Context context;
  private final ProactiveInfoUpdater proactiveInfoUpdater;
  private final Clock clock;
  private final String appVersion;

  public RateUsDialog(Context context,
                      ProactiveInfoUpdater proactiveInfoUpdater,
                      Clock clock,
                      String appVersion) {
    this.context = context;
    this.proactiveInfoUpdater = proactiveInfoUpdater;
    this.clock = clock;
    this.appVersion = appVersion;
  }

  /**
   * Wires the production collaborators: a shared-preferences-backed updater, a ClockImpl and
   * VersionInfo's simple version string.
   */
  public static RateUsDialog create(Context context) {
    return new RateUsDialog(context,
                            ProactiveInfoUpdaterSharedPreferences.create(context),
                            new ClockImpl(),
                            VersionInfo.instance().getSimpleVersion());
  }

  /**
   * Conditionally displays a dialog for friendly asking for rating on the Google Play market.
   * The dialog is conditionally displayed based on specific user activity.
   */
  public void showDialogIfAppropriate() {
    // The info is read once and handed to createDialog, so the dialog's wording comes from the
    // same snapshot the decision used.
    CollectedInfo collectedInfo = proactiveInfoUpdater.getCollectedInfo();
    if (shouldShowDialog(collectedInfo)) createDialog(collectedInfo);
  }

  /**
   * Forces showing of the Rate Us dialog.
   * Totally ignores whether or not the dialog was already shown before/previous decisions made by the user.
   * Will eventually update the relevant information in local storage after the user acts on the dialog.
   */
  public void forceShowDialog() {
    createDialog(proactiveInfoUpdater.getCollectedInfo());
  }

  private boolean shouldShowDialog(CollectedInfo collectedInfo) {
    // A fresh decider is built on each call, so it sees the current time and the latest stored
    // info; getDeciderForTesting builds one the same way.
    ProactiveRatingDecider rateUsDecider = ProactiveRatingDecider.create(collectedInfo, clock.now().toDate(), appVersion);
    return rateUsDecider.finalDecision();
  }

  public ProactiveRatingDecider getDeciderForTesting() {
    return ProactiveRatingDecider.create(proactiveInfoUpdater.getCollectedInfo(), clock.now().toDate(), appVersion);
  }

  private void createDialog(CollectedInfo collectedInfo) {
    // The event is logged before the dialog is built, so it counts every attempt, forced or not.
    Eventer.placeholder("rate_us");
    // A null snapshot is replaced by a fresh read from the updater.
    if (collectedInfo == null) collectedInfo = proactiveInfoUpdater.getCollectedInfo();
    // With no lastRatedAppVersion stored yet, the first-time message is used; any stored version
    // selects the updated-version message.
    boolean isFirstDialog = (collectedInfo.lastRatedAppVersion() == null);

    new AlertDialog.Builder(context)
        .setTitle(R.string.rate_us_dialog_title)
        .setMessage(isFirstDialog ? R.string.rate_us_dialog_message_first_time : R.string.rate_us_dialog_message_updated_version)
        .setPositiveButton(R.string.rate_us_dialog_positive_label, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The answer is saved before the store is launched, so RATED is recorded even if
            // launching then fails.
            markDialogShownWithUserAction(UserAction.RATED);
            launchGooglePlayReview();
          }
        })
        .setNegativeButton(R.string.rate_us_dialog_negative_label, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            markDialogShownWithUserAction(UserAction.NO_THANKS);
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling, for example with Back, is recorded as NO_THANKS, the same as the
            // negative button.
            markDialogShownWithUserAction(UserAction.NO_THANKS);
          }
        })
        .show();
  }

  /**
   * Shared by every outcome, so each path resets the collected triggers and records both the
   * showing and the answer; the logged value is the enum name, e.g. NO_THANKS.
   */
  private void markDialogShownWithUserAction(UserAction userAction) {
    proactiveInfoUpdater.clearCollectedTriggers();
    proactiveInfoUpdater.markFeedbackShown();
    proactiveInfoUpdater.markUserAction(userAction);
    Eventer.placeholder("rate_us_dialog", userAction.toString());
  }

  /**
   * Records RATED exactly as the positive button does, but shows no dialog.
   */
  public void launchGooglePlayReviewWithoutDialog() {
    markDialogShownWithUserAction(UserAction.RATED);
    launchGooglePlayReview();
  }

  private void launchGooglePlayReview() {
    // The URI is the google_play_url string resource with the package name appended; if no
    // activity can handle it, the web URL form is tried instead.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.google_play_url) + AppConsts.getInstance().getAppPackageName()));
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      launchWebGooglePlayReview();
    }
  }

  /**
   * Same construction with the web URL resource; this is the last fallback and its failure is not
   * caught here.
   */
  private void launchWebGooglePlayReview() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.google_play_web_url) + AppConsts.getInstance().getAppPackageName()));
    context.startActivity(intent);
  }
}
