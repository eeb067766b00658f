/*
 * Dagger binding that creates NuxWelcomeFragment instances and injects their Bus and EagerEventer
 * fields. attach resolves the two dependency bindings by key and must run before get or
 * injectMembers. getDependencies lists them as members-injection dependencies.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.storage.EagerEventer;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NuxWelcomeFragment$$InjectAdapter extends Binding<NuxWelcomeFragment> implements MembersInjector<NuxWelcomeFragment>, Provider<NuxWelcomeFragment> {
  private Binding<Bus> bus;
  private Binding<EagerEventer> eagerEventer;

  public NuxWelcomeFragment$$InjectAdapter() {
    // The false flag makes the binding non-singleton, so each get builds a fresh fragment.
    super("com.meltelio.android.onavoid.gui.activity.NuxWelcomeFragment", "members/com.meltelio.android.onavoid.gui.activity.NuxWelcomeFragment", false, NuxWelcomeFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", NuxWelcomeFragment.class, getClass().getClassLoader());
    eagerEventer = (Binding<EagerEventer>) linker.requestBinding("com.meltelio.android.common.storage.EagerEventer", NuxWelcomeFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(bus);
    injectMembersBindings.add(eagerEventer);
  }

  @Override
  public NuxWelcomeFragment get() {
    // Constructs with the no-arg constructor and injects at once, so callers never see unset
    // fields.
    NuxWelcomeFragment result = new NuxWelcomeFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NuxWelcomeFragment object) {
    // Direct assignment to package-private fields ties this adapter to the fragment's package.
    object.bus = bus.get();
    object.eagerEventer = eagerEventer.get();
  }

}
