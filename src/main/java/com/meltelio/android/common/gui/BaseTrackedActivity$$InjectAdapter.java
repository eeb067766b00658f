package com.meltelio.android.common.gui;

import com.meltelio.android.common.storage.Eventer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger 1 injection adapter. Note that this class belongs to Dagger and not to us (it is just in the same package),
 * see {@link BaseTrackedActivity}.
 */
public final class BaseTrackedActivity$$InjectAdapter extends Binding<BaseTrackedActivity> implements MembersInjector<BaseTrackedActivity> {
  private Binding<Eventer> eventer;

  public BaseTrackedActivity$$InjectAdapter() {
    // Null provide key: this binding only fills fields and cannot construct the abstract activity.
    super(null, "members/com.meltelio.android.common.gui.BaseTrackedActivity", false, BaseTrackedActivity.class);
  }

  @Override public void attach(Linker linker) {
    eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", BaseTrackedActivity.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // A members dependency, since eventer is a field and not a constructor argument.
    injectMembersBindings.add(eventer);
  }

  @Override public void injectMembers(BaseTrackedActivity object) {
    object.eventer = eventer.get();
  }

}
