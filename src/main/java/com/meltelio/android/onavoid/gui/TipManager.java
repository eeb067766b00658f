package com.meltelio.android.onavoid.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.android.onavoid.storage.repository.interfaces.TipManagerRepositoryInterface;

/**
 * Shows a tip's title and message in a dialog, once: the repository remembers which tips were
 * shown, and a tip already shown is not shown again.
 */
public class TipManager {

  private final Context context;
  private final TipManagerRepositoryInterface repository;

  public TipManager(Context context) {
    this.context = context;
    this.repository = SystemRepository.getInstance();
  }

  /**
   * Does nothing when the tip was shown before. Otherwise shows it and marks it as shown at once,
   * so it counts as seen however the dialog is closed.
   */
  public void displayTip(Tip tip) {
    if (!repository.shouldDisplayTip(tip)) {
      Logger.dfmt("Tip %s was already shown", tip.tipId);
      return;
    }

    View tipView = LayoutInflater.from(context).inflate(R.layout.tip_overlay_layout, null);
    ((TextView) tipView.findViewById(R.id.title)).setText(tip.titleId);
    ((TextView) tipView.findViewById(R.id.message)).setText(tip.messageId);

    new AlertDialog.Builder(context)
        .setView(tipView)
        .setPositiveButton(R.string.ok, null)
        .show();
    repository.markTipDisplayed(tip);
  }
}
