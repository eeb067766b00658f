/*
 * Wires a Bus and an EagerEventer into PreVpnViewFragment for the Dagger object graph. attach must
 * run first: it asks the Linker for both bindings and stores them. getDependencies then reports
 * them as member-injection dependencies, and get and injectMembers read them. get builds the
 * fragment with its no-argument constructor and fills both fields; injectMembers fills an existing
 * instance.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.storage.EagerEventer;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreVpnViewFragment$$InjectAdapter extends Binding<PreVpnViewFragment> implements MembersInjector<PreVpnViewFragment>, Provider<PreVpnViewFragment> {
  private Binding<Bus> bus;
  private Binding<EagerEventer> eagerEventer;

  public PreVpnViewFragment$$InjectAdapter() {
    // The members/ key serves field injection of existing instances, and false marks the binding
    // as not a singleton.
    super("com.meltelio.android.onavoid.gui.activity.PreVpnViewFragment", "members/com.meltelio.android.onavoid.gui.activity.PreVpnViewFragment", false, PreVpnViewFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", PreVpnViewFragment.class, getClass().getClassLoader());
    eagerEventer = (Binding<EagerEventer>) linker.requestBinding("com.meltelio.android.common.storage.EagerEventer", PreVpnViewFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(bus);
    injectMembersBindings.add(eagerEventer);
  }

  @Override
  public PreVpnViewFragment get() {
    PreVpnViewFragment result = new PreVpnViewFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreVpnViewFragment object) {
    object.bus = bus.get();
    object.eagerEventer = eagerEventer.get();
  }

}
