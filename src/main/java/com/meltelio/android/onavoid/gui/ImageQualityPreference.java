package com.meltelio.android.onavoid.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference that lets the user pick the image quality level on a slider in a dialog. When the
 * dialog is confirmed, the level goes to the change listener as an Integer; it is kept as the
 * preference's progress only if the listener accepts it.
 */
public class ImageQualityPreference extends DialogPreference {

  public static final int LOW_QUALITY = 0;
  public static final int MEDIUM_QUALITY = 1;
  public static final int HIGH_QUALITY = 2;

  private static final String[] QUALITY_NAMES = {"Low", "Medium", "High"};

  private int progress = MEDIUM_QUALITY;
  private SeekBar seekBar;

  public ImageQualityPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The name of a quality level, e.g. 0 gives "Low" and 2 gives "High". A level outside the
   * slider's range gives "Level " and the number.
   */
  public static String getStringQuality(int quality) {
    if (quality >= 0 && quality < QUALITY_NAMES.length) {
      return QUALITY_NAMES[quality];
    }
    return "Level " + quality;
  }

  /**
   * The level last accepted, or the default (from the XML, else medium) when none was.
   */
  public int getProgress() {
    return progress;
  }

  @Override
  protected View onCreateDialogView() {
    int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);

    final TextView qualityText = new TextView(getContext());
    qualityText.setPadding(padding, padding, padding, padding / 2);
    qualityText.setText(getStringQuality(progress));

    seekBar = new SeekBar(getContext());
    seekBar.setMax(QUALITY_NAMES.length - 1);
    seekBar.setProgress(progress);
    seekBar.setPadding(padding, padding / 2, padding, padding);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        qualityText.setText(getStringQuality(value));
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
      }
    });

    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    // The dialog message from the XML, if any, goes above the level name.
    if (getDialogMessage() != null) {
      TextView messageText = new TextView(getContext());
      messageText.setPadding(padding, padding, padding, 0);
      messageText.setText(getDialogMessage());
      layout.addView(messageText);
    }
    layout.addView(qualityText);
    layout.addView(seekBar);
    return layout;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult && seekBar != null) {
      int newQuality = seekBar.getProgress();
      if (callChangeListener(newQuality)) {
        progress = newQuality;
        persistInt(newQuality);
        notifyChanged();
      }
    }
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getInt(index, MEDIUM_QUALITY);
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    if (restorePersistedValue) {
      progress = getPersistedInt(progress);
    } else if (defaultValue != null) {
      progress = (Integer) defaultValue;
      persistInt(progress);
    }
  }
}
