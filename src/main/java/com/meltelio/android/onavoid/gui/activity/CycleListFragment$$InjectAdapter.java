/*
 * Dagger binding that creates and injects CycleListFragment. attach asks the linker for the
 * Eventer binding, getDependencies reports it as a members-injection dependency, and injectMembers
 * copies the resolved Eventer into the fragment's field. get builds a new fragment and then
 * injects it. attach must run before get or injectMembers, because the eventer binding is null
 * until then.
 */
package com.meltelio.android.onavoid.gui.activity;

import com.meltelio.android.common.storage.Eventer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds and injects members in com.meltelio.android.onavoid.gui.activity.CycleListFragment.
 */
public final class CycleListFragment$$InjectAdapter extends Binding<CycleListFragment>
    implements MembersInjector<CycleListFragment>, Provider<CycleListFragment> {
  private Binding<Eventer> eventer;

  public CycleListFragment$$InjectAdapter() {
    // The provide key and the "members/" key both name CycleListFragment, and false marks the
    // binding as not a singleton, so each get builds a new fragment.
    super("com.meltelio.android.onavoid.gui.activity.CycleListFragment",
        "members/com.meltelio.android.onavoid.gui.activity.CycleListFragment", false,
        CycleListFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    eventer = (Binding<Eventer>) linker.requestBinding(
        "com.meltelio.android.common.storage.Eventer", CycleListFragment.class,
        getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(eventer);
  }

  @Override public CycleListFragment get() {
    CycleListFragment result = new CycleListFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CycleListFragment object) {
    // Writes straight into the fragment's package-visible field, so the field must stay
    // non-private.
    object.eventer = eventer.get();
  }
}
