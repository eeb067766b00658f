/*
 * Dagger binding that creates NuxConnectVpnFragment instances and fills their Bus and EagerEventer
 * fields. attach must run before get or injectMembers, because it looks up both dependency
 * bindings from the Linker by key. getDependencies reports them as members-injection dependencies
 * so the graph can link them.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.storage.EagerEventer;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NuxConnectVpnFragment$$InjectAdapter extends Binding<NuxConnectVpnFragment> implements MembersInjector<NuxConnectVpnFragment>, Provider<NuxConnectVpnFragment> {
  private Binding<Bus> bus;
  private Binding<EagerEventer> eagerEventer;

  public NuxConnectVpnFragment$$InjectAdapter() {
    // Passes both the provider key and the members key, and false as the singleton flag, so get
    // returns a new fragment each call.
    super("com.meltelio.android.onavoid.gui.activity.NuxConnectVpnFragment", "members/com.meltelio.android.onavoid.gui.activity.NuxConnectVpnFragment", false, NuxConnectVpnFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", NuxConnectVpnFragment.class, getClass().getClassLoader());
    eagerEventer = (Binding<EagerEventer>) linker.requestBinding("com.meltelio.android.common.storage.EagerEventer", NuxConnectVpnFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(bus);
    injectMembersBindings.add(eagerEventer);
  }

  @Override
  public NuxConnectVpnFragment get() {
    // Uses the no-arg constructor and then injects fields, so a provided instance already has bus
    // and eagerEventer set.
    NuxConnectVpnFragment result = new NuxConnectVpnFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NuxConnectVpnFragment object) {
    // Writes the package-private fields directly, which requires this adapter to live in the
    // fragment's package.
    object.bus = bus.get();
    object.eagerEventer = eagerEventer.get();
  }

}
