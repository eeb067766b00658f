package com.meltelio.android.onavoid.gui.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Root of the app's own activities (the launcher, the share target, the notification bridge and,
 * through ExtendBaseActivity, the main screens). A support FragmentActivity, so subclasses can
 * host support fragments.
 *
 * <p>It injects nothing itself: subclasses call DaggerInjector.inject(this) when they have fields
 * to fill, and their adapters reach this class through its "members/" key, which Dagger serves by
 * reflection since the class declares no @Inject fields. Not every subclass is a Dagger injection
 * root, so injecting here would fail for those.
 */
public class MeltelioBaseActivity extends FragmentActivity {
}
