/*
 * Dagger binding that fills the single injected Eventer field of OverviewFragmentBase. It can only
 * inject fields into an existing instance, and subclass bindings hand their objects to it.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.storage.Eventer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverviewFragmentBase$$InjectAdapter extends Binding<OverviewFragmentBase>
    implements MembersInjector<OverviewFragmentBase> {
  private Binding<Eventer> eventer;

  public OverviewFragmentBase$$InjectAdapter() {
    // The provide key is null because an abstract class cannot be built, so only the members key
    // is registered.
    super(null,
        "members/com.meltelio.android.onavoid.gui.activity.OverviewFragmentBase",
        false,
        OverviewFragmentBase.class);
  }

  @Override
  public void attach(Linker linker) {
    eventer = (Binding<Eventer>)linker.requestBinding(
        "com.meltelio.android.common.storage.Eventer", OverviewFragmentBase.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(eventer);
  }

  @Override
  public void injectMembers(OverviewFragmentBase object) {
    // Throws NullPointerException if attach has not yet set the eventer binding.
    object.eventer = eventer.get();
  }

}
