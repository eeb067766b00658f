/*
 * Declares the contract for an introduction screen adapter: a flag saying whether the introduction
 * should pop up, and a forced registration whose outcome comes back as a success flag through
 * RegistrationResultListener.
 */
package com.meltelio.android.onavoid.gui.adapter.interfaces;

import android.app.Activity;
import android.content.Context;

import com.meltelio.android.common.gui.TimeFrame;

public abstract class IntroductionScreenAdapterInterface extends ScreenAdapterInterface
{
  protected IntroductionScreenAdapterInterface(final Context context)
  {
    // Introduction adapters start with a monthly time frame; changeTimeFrame can still switch it
    // later.
    super(context, TimeFrame.MONTHLY);
  }

  public abstract void setPopupIntroduction(boolean shouldPopup);

  public abstract boolean shouldPopupIntroduction();

  public abstract void forceRegistration(final Activity activity,
      final RegistrationResultListener listener);

  public static interface RegistrationResultListener
  {
    public void onRegistrationResult(boolean success);
  }
}
