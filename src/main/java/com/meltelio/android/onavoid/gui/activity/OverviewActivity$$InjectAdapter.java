/*
 * Dagger binding for OverviewActivity. It provides new instances and injects the mExtendSettings
 * field, then hands the same object to the ExtendBaseActivity members binding so inherited fields
 * are filled too. attach must resolve both bindings before any injection happens.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.onavoid.storage.ExtendSettings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverviewActivity$$InjectAdapter extends Binding<OverviewActivity> implements MembersInjector<OverviewActivity>, Provider<OverviewActivity> {
  private Binding<ExtendSettings> mExtendSettings;
  private Binding<ExtendBaseActivity> supertype;

  public OverviewActivity$$InjectAdapter() {
    super("com.meltelio.android.onavoid.gui.activity.OverviewActivity", "members/com.meltelio.android.onavoid.gui.activity.OverviewActivity", false, OverviewActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mExtendSettings = (Binding<ExtendSettings>) linker.requestBinding("com.meltelio.android.onavoid.storage.ExtendSettings", OverviewActivity.class, getClass().getClassLoader());
    // The "members/" key requests the superclass's field-injection binding rather than a provider
    // of ExtendBaseActivity.
    supertype = (Binding<ExtendBaseActivity>) linker.requestBinding("members/com.meltelio.android.onavoid.gui.activity.ExtendBaseActivity", OverviewActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mExtendSettings);
    // Listing the supertype binding as a dependency ensures it is linked before injectMembers
    // delegates to it.
    injectMembersBindings.add(supertype);
  }

  @Override
  public OverviewActivity get() {
    OverviewActivity result = new OverviewActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverviewActivity object) {
    object.mExtendSettings = mExtendSettings.get();
    // Sets this class's field first, then the superclass's fields, on the same object.
    supertype.injectMembers(object);
  }

}
