package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.storage.Eventer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for OverviewTabletFragment. It resolves Eventer through the linker and assigns it
 * to the fragment's field.
 */
public final class OverviewTabletFragment$$InjectAdapter extends Binding<OverviewTabletFragment>
    implements Provider<OverviewTabletFragment>, MembersInjector<OverviewTabletFragment> {
  private Binding<Eventer> eventer;

  public OverviewTabletFragment$$InjectAdapter() {
    super("com.meltelio.android.onavoid.gui.activity.OverviewTabletFragment", "members/com.meltelio.android.onavoid.gui.activity.OverviewTabletFragment", false, OverviewTabletFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key must equal Eventer's fully qualified name. attach runs before get or injectMembers.
    eventer = (Binding<Eventer>) linker.requestBinding("com.meltelio.android.common.storage.Eventer", OverviewTabletFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Eventer is a field dependency only; the constructor takes none.
    injectMembersBindings.add(eventer);
  }

  @Override
  public OverviewTabletFragment get() {
    OverviewTabletFragment result = new OverviewTabletFragment();
    // Built with the no-arg constructor, then its fields are injected.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverviewTabletFragment object) {
    object.eventer = eventer.get();
  }

}
